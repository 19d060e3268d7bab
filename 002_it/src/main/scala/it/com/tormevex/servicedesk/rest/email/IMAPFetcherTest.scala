/*
 * Runs the service desk mail handler against a local IMAP server and checks what it leaves in the
 * mailbox. Before each test the email platform feature flag is forced off and two accounts are
 * added. After each test the flag is reset and the server stopped.
 */
package it.com.tormevex.servicedesk.rest.email

import javax.mail.Flags.Flag

import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, OutgoingMailEnabled, RestSupport}
import it.com.tormevex.servicedesk.util.MailAccount

class IMAPFetcherTest extends ServiceDeskFunSuite with RestSupport with TestConstants with BasicTestSetup with OutgoingMailEnabled with ServiceDeskTestMatcher {
    
    /**
     * Reads user1's inbox straight over the greenMail IMAP port, so a test sees the flags the
     * handler left on each message.
     */
    def getMessages = getInboxMessages(greenMail.getImap.getProtocol, "localhost", greenMail.getImap.getPort, "user1", "user1")

    before {
        backdoor.sdFeatureControl().forceDisableSDFeature(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)
        addUsers(List(new MailAccount("user1@localhost", "user1", "user1"),
            new MailAccount("user2@localhost", "user2", "user2")))
    }

    after {
        backdoor.sdFeatureControl().resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)
        stopServer()
    }

    emailTest("Test processed email is marked as read and not deleted") {
        sendMessage("user2@localhost", "user1@localhost", "test", "test")

        backdoor.incomingEmailBackdoorClient.executeSDMailHandler(greenMail.getImap.getPort.toString)

        val messages = getMessages
        messages.length should be(1)
        messages.head.isSet(Flag.SEEN) should be(true)
        messages.head.isSet(Flag.DELETED) should be(false)
    }

    emailTest("Test only fetch new message") {
        sendMessage("user2@localhost", "user1@localhost", "test", "test")
        // This is the received time, in milliseconds, of the first message, and it is the lower
        // bound for the date-based fetch below.
        val lastReceivedDate = getMessages.head.getReceivedDate.getTime

        backdoor.incomingEmailBackdoorClient.executeSDMailHandler(greenMail.getImap.getPort.toString)
        // The one-second pause puts the second message's received time after that bound, so the
        // fetch returns only "test1".
        Thread.sleep(1000)
        sendMessage("user2@localhost", "user1@localhost", "test1", "test1")

        val messages = backdoor.incomingEmailBackdoorClient.getMailMessagesFromDate(lastReceivedDate, greenMail.getImap.getPort)
        messages.size should be(1)
        messages.get(0).get("subject").toString should be("test1")
    }
}

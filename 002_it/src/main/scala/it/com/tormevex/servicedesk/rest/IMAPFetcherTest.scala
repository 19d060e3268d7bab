/*
 * Integration tests for a server-side mail fetcher, run through a backdoor client against a local
 * GreenMail IMAP server. Before each test GreenMail is started and two mailboxes are added, and
 * after each test it is stopped. The tests check that processed mail is marked seen but kept, and
 * that a fetch from a given date returns only newer mail. Results are read back straight from
 * user1's IMAP inbox.
 */
package it.com.tormevex.servicedesk.rest

import java.util.Properties
import javax.mail.{Flags, Folder, Session, URLName}

import com.icegreen.greenmail.util.GreenMail
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{MailSupport, ServiceDeskWebDriverSupport}

class IMAPFetcherTest extends ServiceDeskFunSuite with ServiceDeskDataRestore with ABPLicenseEnabledData
  with TestConstants with MailSupport with ServiceDeskWebDriverSupport with ServiceDeskTestMatcher {

  private var greenmail: GreenMail = null
  private var openFolders: List[Folder] = Nil

  before {
    greenmail = configureAndStartSmtpServer()
    addUsers(List(
      ("user1@localhost", "user1", "user1"),
      ("user2@localhost", "user2", "user2")
    ))
  }

  after {
    openFolders.foreach { f =>
      if (f.isOpen) f.close(false)
      f.getStore.close()
    }
    openFolders = Nil
    stopServer
  }

  emailTest("Test processed email is marked as read and not deleted") {
    sendMessage("user2@localhost", "user1@localhost", "test", "test")
    // The fetcher is pointed at GreenMail's IMAP port, passed as a string.
    backdoor.incomingEmailBackdoorClient().executeMailFetcherProcessor(greenmail.getImap.getPort + "")
    val messages = getMessages
    messages.length should be (1)
    messages(0).isSet(Flags.Flag.SEEN) should be (true)
    messages(0).isSet(Flags.Flag.DELETED) should be (false)
  }

  emailTest("Test only fetch new message") {
    sendMessage("user2@localhost", "user1@localhost", "test", "test")
    val recentMessages = getMessages
    val lastReceivedDate = recentMessages(0).getReceivedDate().getTime()
    backdoor.incomingEmailBackdoorClient().executeMailFetcherProcessor(greenmail.getImap.getPort + "")
    // Waits so the second message's received time is clearly later than lastReceivedDate, and only
    // it falls after that date.
    Thread.sleep(1000)
    sendMessage("user2@localhost", "user1@localhost", "test1", "test1")
    val messages = backdoor.incomingEmailBackdoorClient().getMailMessagesFromDate(lastReceivedDate, greenmail.getImap.getPort)
    messages.size() should be (1)
    messages.get(0).asInstanceOf[java.util.HashMap[String, String]].get("subject").toString should be ("test1")
  }

  def getMessages() = {
    val folder = getFolder
    // Mode 1 is Folder.READ_ONLY, so reading the messages here does not alter their flags.
    folder.open(1)
    openFolders = folder :: openFolders
    folder.getMessages
  }

  private def getFolder() = {
    val props = new Properties
    val session = Session.getInstance(props)
    // Connects as user1 to the GreenMail IMAP server on localhost.
    val urlName = new URLName(greenmail.getImap.getProtocol(), "localhost", greenmail.getImap.getPort, null, "user1", "user1")
    val store = session.getStore(urlName)
    store.connect
    store.getFolder("INBOX")
  }
}

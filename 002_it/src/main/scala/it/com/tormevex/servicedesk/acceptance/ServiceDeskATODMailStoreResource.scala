/*
 * Acceptance tests that drive an on-demand mailstore over REST as an admin, creating, aliasing,
 * resetting and deleting mailboxes and checking both the existence results and the returned error
 * keys. Each test logs in as admin first. Afterwards, any leftover test mailboxes are removed so
 * the fixed names can be reused.
 */
package it.com.tormevex.servicedesk.acceptance

import it.com.tormevex.servicedesk.client.ODMailStoreClient
import com.atlassian.test.categories.OnDemandAcceptanceTest
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

/**
  * Acceptance tests for on-demand mailstore resource.
  * OD Mailbox
  */
@Category(Array(classOf[OnDemandAcceptanceTest]))
@RunWith(classOf[JUnitRunner])
class ServiceDeskATODMailStoreResource extends ServiceDeskFunSuite
  with RestSupport
  with ODMailStoreClient
  with ServiceDeskWebDriverSupport
  with ServiceDeskTestMatcher {

  val MAILBOX_NAME = "testMailBox"
  val MAILBOX_NAME_2 = "testMailBox2"
  val ALIAS_NAME = "testAlias"
  val ALIAS_NAME_2 = "testAlias2"

  val MAIL_STORE_PROTOCOL = "pop3"
  val MAIL_STORE_HOST = "mailstore"
  val MAIL_STORE_PORT = "110"

  before {
    rest.asAdmin()
  }

  after {
    cleanUpTestData
  }

  test("Create and delete OD Mailbox") {
    createMailbox(MAILBOX_NAME)
    checkMailboxOrAliasExists(MAILBOX_NAME) should be(true)
    createMailboxWithFailure(MAILBOX_NAME) should be ("sd.email.ondemand.mailbox.error.mailbox.existed")

    // The reset returns the new password, which is the only credential used for the POP3 login
    // check below.
    val newPassword = resetMailboxPassword(MAILBOX_NAME)
    val result = backdoor.incomingEmailBackdoorClient.testMailboxConnectivity("","",
      MAIL_STORE_PROTOCOL,MAIL_STORE_HOST,MAIL_STORE_PORT,
      emailAddress,newPassword, 20000L)

    result should be (true)

    deleteMailbox(MAILBOX_NAME)
    checkMailboxOrAliasExists(MAILBOX_NAME) should be(false)

    deleteMailboxWithFailure(MAILBOX_NAME) should be("sd.email.ondemand.mailbox.error.mailbox.not.found")

  }

  test("Create/update alias for OD Mailbox") {
    createMailbox(MAILBOX_NAME)
    createMailbox(MAILBOX_NAME_2)

    createAlias(MAILBOX_NAME, ALIAS_NAME)
    checkMailboxOrAliasExists(MAILBOX_NAME) should be(true)
    checkMailboxOrAliasExists(ALIAS_NAME) should be(true)

    // A mailbox holds one alias at a time, so setting ALIAS_NAME_2 replaces ALIAS_NAME instead of
    // adding a second one.
    createAlias(MAILBOX_NAME, ALIAS_NAME_2)
    checkMailboxOrAliasExists(ALIAS_NAME) should be(false)
    checkMailboxOrAliasExists(ALIAS_NAME_2) should be(true)

    // Giving a mailbox its own name as an alias clears the existing alias.
    createAlias(MAILBOX_NAME, MAILBOX_NAME)
    checkMailboxOrAliasExists(ALIAS_NAME_2) should be(false)

    createAlias(MAILBOX_NAME, ALIAS_NAME)
    // An alias name may not clash with any existing mailbox, nor with an alias held by another
    // mailbox.
    createAliasWithFailure(MAILBOX_NAME_2, MAILBOX_NAME) should be("sd.email.ondemand.mailbox.error.mailbox.existed")
    createAliasWithFailure(MAILBOX_NAME_2, ALIAS_NAME) should be("sd.email.ondemand.mailbox.error.mailbox.existed")
  }

  test("Delete OD Mailbox which has an alias") {
    createMailbox(MAILBOX_NAME)
    createAlias(MAILBOX_NAME, ALIAS_NAME)
    deleteMailbox(MAILBOX_NAME)
    checkMailboxOrAliasExists(MAILBOX_NAME) should be(false)
    checkMailboxOrAliasExists(ALIAS_NAME) should be(false)
  }

  /**
   * Only the mailboxes are checked here, because deleting a mailbox also removes its alias, as the
   * test above asserts.
   */
  private def cleanUpTestData: Unit = {
    if (checkMailboxOrAliasExists(MAILBOX_NAME)) deleteMailbox(MAILBOX_NAME)
    if (checkMailboxOrAliasExists(MAILBOX_NAME_2)) deleteMailbox(MAILBOX_NAME_2)
  }

  /**
   * If jira.host is unset, getProperty returns null and the address becomes "testMailBox@null".
   */
  private def emailAddress: String = MAILBOX_NAME + "@" + System.getProperty("jira.host")

}

/*
 * Test helpers that drive a backdoor REST mail store through the shared rest client. Mailbox and
 * alias operations hit paths built by nesting the URL functions below, so an alias path is always
 * under its mailbox path. JSON replies are read as ResultResponse, or as ErrorCollectionError for
 * the calls that expect a 400. cleanUpMockMailStore uses a separate path outside that tree.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.{ErrorCollectionError, ResultResponse}

trait ODMailStoreClient extends RestSupport with TestConstants {

  import it.com.tormevex.servicedesk.json.models.ErrorCollectionError._
  import it.com.tormevex.servicedesk.json.models.ResultResponse._

  val mailstoreURL: String = "rest/backdoor/1/email/incoming/mailstore"
  /**
   * For example, mailboxURL("support") gives
   * "rest/backdoor/1/email/incoming/mailstore/mailbox/support", and every alias URL appends
   * "/alias/<alias>" to it.
   */
  val mailboxURL: String => String = (mailboxName: String) => s"$mailstoreURL/mailbox/$mailboxName"
  val deleteMailboxWithAliasURL: (String, String) => String = (mailboxName: String, alias: String) => s"${mailboxURL(mailboxName)}/alias/$alias"
  val updateAliasURL: (String, String) => String = (mailboxName: String, aliasName: String) => s"${mailboxURL(mailboxName)}/alias/$aliasName"

  /**
   * This path is not built from mailstoreURL, so changing mailstoreURL leaves cleanup untouched.
   */
  val cleanUpMockMailStoreURL = "rest/backdoor/1/mailstore/mailstore"

  def cleanUpMockMailStore(): Unit = {
    rest.deleteJSON(cleanUpMockMailStoreURL)
  }

  /**
    * Returns true if the mail store answers "true" for the given mailbox or alias name.
    */
  def checkMailboxOrAliasExists(name: String): Boolean = {
    // Only the exact string "true" counts as existing; "false", "TRUE" or any other result gives
    // false.
    rest.getJSON(mailboxURL(name)).convertTo[ResultResponse].result == "true"
  }

  def createMailbox(mailboxName: String): String = {
    rest.postJSON(mailboxURL(mailboxName)).convertTo[ResultResponse].result
  }

  def createMailboxWithFailure(mailboxName: String): String = {
    // The request body is null and the call passes an expected status of 400; only the
    // errorMessage of the parsed error collection is returned.
    rest.postJSONWithError(mailboxURL(mailboxName), null, statusCode = 400).convertTo[ErrorCollectionError].errorMessage
  }

  def resetMailboxPassword(mailboxName: String): String = {
    // Same URL as createMailbox, but sent as a PUT, which is what makes this a password reset
    // rather than a create.
    rest.putJSON(mailboxURL(mailboxName)).convertTo[ResultResponse].result
  }

  def createAlias(mailboxName: String, aliasName: String): String = {
    rest.postJSON(updateAliasURL(mailboxName, aliasName)).convertTo[ResultResponse].result
  }

  def createAliasWithFailure(mailboxName: String, aliasName: String): String = {
    rest.postJSONWithError(updateAliasURL(mailboxName, aliasName), null, statusCode = 400).convertTo[ErrorCollectionError].errorMessage
  }

  def deleteMailbox(mailboxName: String): Unit = {
    rest.deleteJSON(mailboxURL(mailboxName))
  }

  def deleteMailboxWithFailure(mailboxName: String): String = {
    // Same path as deleteMailbox, but it passes an expected status of 400 and returns the parsed
    // error message instead of Unit.
    rest.deleteJSONWithError(mailboxURL(mailboxName), statusCode = 400).convertTo[ErrorCollectionError].errorMessage
  }

}

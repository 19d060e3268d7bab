/*
 * Restores a zipped data set, then sets up the KUDOS project: it enables Service Desk on it and
 * renames its key as admin. The new key is kept in renamedKudosKey for later test steps.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.fugue.Option
import com.atlassian.pocketknife.api.version.SoftwareVersion
import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.DataSet
import it.com.tormevex.servicedesk.fixtures.RestSupport

trait KudosTestData extends DataSet {
  self: TestConstants with RestSupport with ServiceDeskAdminClient =>

  override def dataSetFileName: String = "vp-dev-data.zip"

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(6, 4)

  protected var serviceDeskId: Long = 1

  val kudosKey = "KUDOS"

  /**
   * This var is abstract, so the mixing class supplies its storage, and changeKudosProjectKey
   * assigns it.
   */
  var renamedKudosKey: String

  def setupKudosServiceDesk(): Unit = {
    projectCreationClient.as("admin", Option.some("admin"))
    projectCreationClient.enableServiceDesk(kudosKey)
    rest.executeAsUser("admin", "admin", changeKudosProjectKey()) // change kudos key as admin
  }

  def changeKudosProjectKey() = {
    // The target key is the old key reversed, so KUDOS becomes SODUK. Whatever tryEditProjectKey
    // returns is stored.
    renamedKudosKey = tryEditProjectKey(kudosKey, kudosKey.reverse)
  }
}

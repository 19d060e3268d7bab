/*
 * Selects the vp-dev-data.zip backup at version 6.4. Through its self-typed clients, it enables
 * service desk on the KUDOS project as admin and then renames the project key.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.DataSet
import it.com.tormevex.servicedesk.fixtures.RestSupport

trait KudosTestData extends DataSet {
  self: RestSupport with ServiceDeskAdminClient =>
  override def dataSetFileName: String = "vp-dev-data.zip"

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(6, 4)

  protected var serviceDeskId: Long = TestConstants.KUDOS_PORTAL_ID

  val kudosKey = "KUDOS"
  var renamedKudosKey: String = _

  def setupKudosServiceDesk(): Unit = {
    projectCreationClient.as("admin", io.atlassian.fugue.Option.some("admin"))
    projectCreationClient.enableServiceDesk(kudosKey)
    // The rename runs as admin, and renamedKudosKey stays null until this call finishes.
    rest.executeAsUser("admin", "admin", () => changeKudosProjectKey)
  }

  def disableKudosServiceDesk(): Unit = disableServiceDesk(serviceDeskId)

  def changeKudosProjectKey(): Unit = {
    // The requested key is "SODUK", the reverse of KUDOS, and the field keeps whatever
    // tryEditProjectKey returns.
    renamedKudosKey = tryEditProjectKey(kudosKey, kudosKey.reverse)
  }
}

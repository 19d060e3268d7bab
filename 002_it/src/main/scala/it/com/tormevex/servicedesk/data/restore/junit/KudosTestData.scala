/*
 * Gives JUnit tests the Kudos project as an enabled service desk. The @Before method restores
 * vp-dev-data.zip, records the id from getKudosId and creates the service desk if it is off. The
 * other methods let a test enable, disable, recreate or re-key it while keeping serviceDeskId in
 * step.
 */
package it.com.tormevex.servicedesk.data.restore.junit

import it.com.tormevex.servicedesk.fixtures.TestKitObjects

/**
  * Imports kudos project as a service desk.
  */
trait KudosTestData {
  self: TestKitObjects =>

  import org.junit._

  val kudosKey = "KUDOS"
  /**
   * Fetched once when the trait is initialised, so backdoor must already be usable at
   * construction.
   */
  private val adminClient = backdoor.adminClient()
  protected var serviceDeskId: Long = _
  var renamedKudosKey = "KUDOSERINO"

  @Before
  def setupKudos(): Unit = {
    // The restore must come first, because the id read next is taken from the restored data.
    restoreVpDevData()
    // get the current service desk id
    serviceDeskId = getKudosId
    // make sure the project is enabled for service desk
    enableKudosServiceDesk()
  }

  def restoreVpDevData(): Unit = {
    backdoor.restoreDataFromResource("vp-dev-data.zip")
  }

  /**
    * Recreates the Kudos service desk when it exists but is disabled.
    */
  def setupKudosServiceDesk(): Unit = {
    // A service desk that exists but is disabled is deleted first, so the second check recreates
    // it from scratch.
    if (!backdoor.serviceDeskService().isServiceDeskEnabledForProject(getKudosId)
      && backdoor.serviceDeskService().getServiceDeskByProjectId(getKudosId) != null) {
      adminClient.deleteServiceDeskForProject(kudosKey)
    }
    if (!backdoor.serviceDeskService().isServiceDeskEnabledForProject(getKudosId)) {
      backdoor.serviceDeskService().createServiceDesk(getKudosId)
    }
  }

  /**
    * This should make a project into a service desk project.
    */
  def enableKudosServiceDesk(): Unit = {
    // sometimes a test will disable kudos as a service desk project.
    if (!backdoor.serviceDeskService().isServiceDeskEnabledForProject(getKudosId)) {
      backdoor.serviceDeskService().createServiceDesk(getKudosId)
    }
  }

  def disableKudosServiceDesk(): Unit = {
    if (backdoor.serviceDeskService().isServiceDeskEnabledForProject(getKudosId)) {
      backdoor.serviceDeskService().removeServiceDesk(serviceDeskId)
    }
  }

  def changeKudosProjectKey(): Unit = { // Change the project key of kudos and re-enable it as a service desk.
    adminClient.updateProjectKey(kudosKey, renamedKudosKey)
    serviceDeskId = getKudosId
    enableKudosServiceDesk()
  }
}

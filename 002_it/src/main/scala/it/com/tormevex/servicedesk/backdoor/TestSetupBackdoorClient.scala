/*
 * Drives the test-data endpoints of the server backdoor: three methods post a setup payload as
 * JSON to testsetup/setup and return the parsed response, and cleanUpTestData sends a GET to
 * testsetup/teardown. setupTestData tears down first, so earlier data is cleared; the other two
 * post straight away and add to what exists.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup
import org.apache.log4j.Logger

class TestSetupBackdoorClient(env:JIRAEnvironmentData) extends BaseBackdoorClient[TestSetupBackdoorClient](env) {

  val ADMIN = "admin"
  val logger: Logger = Logger.getLogger(this.getClass.getName)

  def setupTestDataWithoutCleaningUp(integrationTestSetup: IntegrationTestSetup): IntegrationTestSetupResponse = {
    baseBackDoorResource
      .path("testsetup")
      .path("setup")
      .`type`("application/json")
      .post(classOf[IntegrationTestSetupResponse], integrationTestSetup)
  }

  def setupTestData(integrationTestSetup: IntegrationTestSetup): IntegrationTestSetupResponse = {
    cleanUpTestData()

    baseBackDoorResource
      .path("testsetup")
      .path("setup")
      .`type`("application/json")
      .post(classOf[IntegrationTestSetupResponse], integrationTestSetup)
  }

  /**
   * The string is posted as it is, so it must already hold valid setup JSON.
   */
  def setupDataFromJSON(dataAsJSON: String): IntegrationTestSetupResponse = {
    baseBackDoorResource
      .path("testsetup")
      .path("setup")
      .`type`("application/json")
      .post(classOf[IntegrationTestSetupResponse], dataAsJSON)
  }

  def cleanUpTestData(): Unit = {
    baseBackDoorResource.path("testsetup").path("teardown").get(classOf[String])
  }
}

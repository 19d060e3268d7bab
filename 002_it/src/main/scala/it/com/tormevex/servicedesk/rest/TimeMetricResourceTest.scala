/*
 * Integration test for the time metric REST endpoints, covering creation, lookup and the status
 * codes returned for a disabled service desk, reused custom fields, missing permissions and blank
 * parameters. prepareTestContext adds a second project with its own agent and admin, so the one
 * test can switch between project one and project two identities. Before each group of calls, the
 * generic rest client and the time metric client are both switched to the same user.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.fugue.Option
import com.atlassian.servicedesk.test.data.model.UserRole
import com.atlassian.servicedesk.webtest.client.sla.TimeMetricClient
import com.atlassian.servicedesk.webtest.json.models.sla.TimeMetricResponse
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.matchers.ServiceDeskModelMatchers
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class TimeMetricResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher with BasicTestSetup {

  val timeMetricClient = new TimeMetricClient(environmentData)
  val AGENT_FOR_PROJECT_TWO = "p2agent"
  val ADMIN_FOR_PROJECT_TWO = "p2admin"
  var projectTwoResponse: com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse = null
  /**
   * Null until prepareTestContext assigns a random key; the test uses it for project two.
   */
  var projectTwoKey: String = null

  test("Create Get Time Metric") {

    projectCreationClient.as(ADMIN_FOR_PROJECT_ONE, Option.none())
    rest.as(ADMIN_FOR_PROJECT_ONE)
    timeMetricClient.as("p1admin")

    //invalid project
    projectCreationClient.disableForServiceDesk(projectOneResponse.getProjectKey)

    // While the service desk is disabled, both an unknown key and the real project key give 404.
    timeMetricClient.createTimeMetricByFieldNameWithError(projectOneKey + "invalid", "aaa", "qqqqqq", 404)
    timeMetricClient.createTimeMetricByFieldNameWithError(projectOneKey, "aaa", "qqqqqq", 404)

    // The desk must be enabled again before the successful creations below.
    projectCreationClient.enableServiceDesk(projectOneResponse.getProjectKey)

    val metric1: TimeMetricResponse = timeMetricClient.createTimeMetricByFieldName(projectOneKey, "totoMetric", "totoCf")
    metric1 should ServiceDeskModelMatchers.beLike(new TimeMetricResponse(-1, "totoMetric", -1L))
    val metric1get = timeMetricClient.getTimeMetric(projectOneKey, metric1.getId)
    // The fetched metric must carry the id and custom field id returned by the creation call.
    metric1get should ServiceDeskModelMatchers.beLike(new TimeMetricResponse(metric1.getId, "totoMetric", metric1.getCustomFieldId))

    //create a new metric on same custom field on another project
    rest.as(ADMIN_FOR_PROJECT_TWO)
    timeMetricClient.as("p2admin")
    val metric2 = timeMetricClient.createTimeMetricByFieldName(projectTwoKey, "totoMetric", "totoCf")
    // The same field name in a different project resolves to the same custom field id.
    metric2.getCustomFieldId should equal(metric1.getCustomFieldId)

    //create metric on same project but using a different name
    rest.as(ADMIN_FOR_PROJECT_ONE)
    timeMetricClient.as("p1admin")
    val hello = timeMetricClient.createTimeMetricByFieldName(projectOneKey, "hello", "helloCf")

    //cannot create metric with already taken field
    timeMetricClient.createTimeMetricByFieldNameWithError(projectOneKey, "hello2", "helloCf", 400)
    // A field already used by a metric is rejected with 400, whether it is given by name under a
    // new metric name or by id.
    timeMetricClient.createTimeMetricByFieldIdWithError(projectOneKey, "hello", hello.getCustomFieldId, 400)

    // cannot create metric on who you don't have permission
    timeMetricClient.createTimeMetricByFieldNameWithError(projectTwoKey, "tete", "taraaCf", 403)

    // An agent of project one gets 400 here, not the 403 that a user with no role in the project
    // gets.
    rest.as(AGENT_FOR_PROJECT_ONE)
    timeMetricClient.as("p1agent")
    // cannot create metric as agent in the same project
    timeMetricClient.createTimeMetricByFieldNameWithError(projectOneKey, "tete", "taraaCf", 400)

    rest.as(ADMIN_FOR_PROJECT_ONE)
    timeMetricClient.as("p1admin")
    //invalid param on name
    timeMetricClient.createTimeMetricByFieldNameWithError(projectOneKey, "", "taraaCf", 400)
    // Names made only of whitespace are rejected the same way as empty names.
    timeMetricClient.createTimeMetricByFieldNameWithError(projectOneKey, "    ", "taraaCf", 400)
    //invalid param on cf Id
    timeMetricClient.createTimeMetricByFieldNameWithError(projectOneKey, "aaaaa", "", 400)
    timeMetricClient.createTimeMetricByFieldNameWithError(projectOneKey, "asdfasdf", "    ", 400)
  }

  override def prepareTestContext = {
    val testContext = super.prepareTestContext
    //Project two for permission test
    projectTwoKey = randomKey
    val agentForProjectTwo = testContext.createUser(AGENT_FOR_PROJECT_TWO).password(AGENT_FOR_PROJECT_TWO).fullName(AGENT_FOR_PROJECT_TWO).email(mailFromName(AGENT_FOR_PROJECT_TWO))
    val adminForProjectTwo = testContext.createUser(ADMIN_FOR_PROJECT_TWO).password(ADMIN_FOR_PROJECT_TWO).fullName(ADMIN_FOR_PROJECT_TWO).email(mailFromName(ADMIN_FOR_PROJECT_TWO))
    // Project two's admin gets both ADMIN and AGENT roles. Project one's admin is not added to
    // this project, so its create call on projectTwoKey expects 403.
    testContext.createProject(projectTwoKey).name("Project Two").withUser(agentForProjectTwo).role(UserRole.AGENT).endUser().withUser(adminForProjectTwo).role(UserRole.ADMIN).role(UserRole.AGENT).endUser()
    testContext
  }
}

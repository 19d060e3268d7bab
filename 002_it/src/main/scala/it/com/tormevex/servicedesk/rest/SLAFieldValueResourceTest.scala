/*
 * Integration test checking that a new service desk issue reports exactly one SLA metric, "Time to
 * resolution", with one running duration. Before each test, acting as ashton, a project is
 * created, service desk is enabled and its goals are re-submitted. The test then acts as patricia,
 * creates an issue and reads its field metrics through the mixed-in client.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.fugue.Option
import com.atlassian.servicedesk.webtest.client.SLAFieldValueClient
import com.atlassian.servicedesk.webtest.client.sla.GoalClient
import it.com.tormevex.servicedesk.json.models.MetricValueResponse
import com.atlassian.servicedesk.webtest.json.models.sla.{GoalRequest, GoalsRequest}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher, ServiceDeskWithMailSupportDataRestore}
import it.com.tormevex.servicedesk.data.restore.scalatest.ServiceDeskTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class SLAFieldValueResourceTest extends ServiceDeskFunSuite
  with ServiceDeskWithMailSupportDataRestore
  with RestSupport
  with ServiceDeskTestMatcher
  with ServiceDeskTestData
  with SLAFieldValueClient {

  private def getMetricByName(name: String, metrics: List[MetricValueResponse]) = {
    // Fails the test outright when no metric has the given custom field name, so callers always
    // get a metric back.
    metrics.find { m => m.customFieldName == name }.getOrElse(fail)
  }

  val goalClient = new GoalClient(environmentData)
  val projectKey = "TEST";

  before {
    projectCreationClient.asAshton()
    rest.asAshton
    goalClient as "ashton"
    backdoor.project.addProject(projectKey, projectKey, "ashton")
    projectCreationClient.enableServiceDesk(projectKey)

    // Re-submit every goal, keeping its id, JQL, duration and default flag
    val all = goalClient.getAll(projectKey, 1).asScala.toList
    goalClient.updateAll(projectKey, 1, new GoalsRequest(all.map((gr) => {
      new GoalRequest(Option.some(gr.getId), gr.getJqlQuery(), gr.getDuration(), Option.none(), gr.isDefaultGoal)
    }).asJava))
  }

  test("Test Metric") {
    rest.asPatricia()
    goalClient as "patricia"

    val issue = backdoor.issues().createIssue("TEST", "test issue for SLA")
    val metrics = getFieldMetric(issue.key)
    // Only one SLA field is expected on the new issue, so any extra metric fails here.
    metrics.length should equal(1)
    val ttr = getMetricByName("Time to resolution", metrics)
    ttr.durations.length should equal(1)
    // The issue is never resolved, so its single cycle must have elapsed time and still be
    // running.
    ttr.durations(0).elapsedTime should be > 0l
    ttr.durations(0).isOngoing should be(true)
  }
}

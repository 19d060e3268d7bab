/*
 * Integration test that exercises the SLA goal REST endpoints as a project admin, using a
 * time-metric client and a goal client. It creates a time metric, checks that the metric starts
 * with one default goal, and then replaces the whole goal list several times. After each
 * replacement it checks both the update response and a fresh read with getAll. The steps form one
 * sequence: each expectation depends on the goal list left by the previous successful updateAll.
 * Rejected updates are asserted only through their HTTP status codes, 400 or 404.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.fugue.Option
import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import com.atlassian.servicedesk.webtest.client.sla.{GoalClient, TimeMetricClient}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.json.models.sla.{GoalRequest, GoalResponse, GoalsRequest}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.matchers.ServiceDeskModelMatchers._
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class GoalResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher with TestConstants with ServiceDeskAdminClient with BasicTestSetup {
  /**
   * Both clients are built from the shared environmentData, and each has its user set separately
   * with `as` before the test uses it.
   */
  val goalClient = new GoalClient(environmentData)
  val timeMetricClient = new TimeMetricClient(environmentData)

  test("Get updated goals") {
    // The generic rest support and both clients are switched to the same admin, so every call in
    // this scenario runs as that user.
    rest as ADMIN_FOR_PROJECT_ONE

    timeMetricClient as ADMIN_FOR_PROJECT_ONE
    goalClient as ADMIN_FOR_PROJECT_ONE

    // A newly created metric comes with a single default goal, which the following assertions rely
    // on.
    val metric = timeMetricClient.createTimeMetricByFieldName(projectOneKey, "totoMetric", "totoCf")
    // Declared as var because the list is re-read after each update to confirm what was persisted.
    var existingGoals = goalClient.getAll(projectOneKey, metric.getId)

    existingGoals.size() should equal(1)
    existingGoals.get(0).isDefaultGoal should be(true)
    // The initial default goal has no duration and an empty JQL query.
    existingGoals.get(0).getDuration should be(Option.none[Long]())
    existingGoals.get(0).getJqlQuery should be("")

    // Default goal request with an empty query and a duration of 172800000 ms, which is 48 hours
    // (48 × 3,600,000).
    val allRemainingGoal = new GoalRequest(Option.none(), "", Option.some[java.lang.Long](172800000L), Option.none(), true)
    var updatedGoals = goalClient.updateAll(projectOneKey, metric.getId, new GoalsRequest(List(allRemainingGoal).asJava))

    updatedGoals.size should equal(1)

    existingGoals = goalClient.getAll(projectOneKey, metric.getId)
    existingGoals.size() should equal(1)
    existingGoals.get(0).getJqlQuery() should equal("")
    // A fresh read shows the 48-hour duration was stored and the goal is still flagged as default.
    existingGoals.get(0).getDuration should be(com.atlassian.fugue.Option.some(172800000L))
    existingGoals.get(0).isDefaultGoal should equal(true)

    // The stored default goal is turned back into a request so later updates can send it alongside
    // other goals.
    val defaultGoal = existingGoals.get(0).toRequest()
    defaultGoal.setDuration(172800000L)
    defaultGoal.setJqlQuery("assignee = currentUser()")
    // Giving the default goal a JQL query is expected to be rejected with 400.
    goalClient.updateAllWithErrors(projectOneKey, metric.getId, new GoalsRequest(List(defaultGoal).asJava), 400)

    // Clearing the query makes the same default goal acceptable again.
    defaultGoal.setJqlQuery("")
    updatedGoals = goalClient.updateAll(projectOneKey, metric.getId, new GoalsRequest(List(defaultGoal).asJava))

    // Option.option wraps the Java Long from the request so it can be compared with the response's
    // Option.
    updatedGoals.get(0).getDuration should equal(com.atlassian.fugue.Option.option(defaultGoal.getDuration))
    updatedGoals.get(0).getJqlQuery should equal(defaultGoal.getJqlQuery)

    // Durations here are 14400000 ms (4 hours) and 86400000 ms (24 hours). goal1 carries a
    // malformed query, so the whole batch below must fail even though the other goals are valid.
    val goal1 = new GoalRequest(Option.none(), "Wrong JQL 1234567890-", Option.some[java.lang.Long](14400000L), Option.none(), false)
    val goal2 = new GoalRequest(Option.none(), "Priority = Blocker", Option.some[java.lang.Long](14400000L), Option.none(), false)
    val goal3 = new GoalRequest(Option.none(), "issueType = Fault", Option.some[java.lang.Long](86400000L), Option.none(), false)

    // Check incorrect JQL query
    goalClient.updateAllWithErrors(projectOneKey, metric.getId, new GoalsRequest(List(goal1,goal2,goal3,defaultGoal).asJava), 400)

    // Same shape as goal1 to goal3 but with parseable queries, sent with the default goal last.
    val goal1b = new GoalRequest(Option.none(), "Priority = Blocker", Option.some[java.lang.Long](14400000L), Option.none(), false)
    val goal2b = new GoalRequest(Option.none(), "Priority = Major", Option.some[java.lang.Long](14400000L), Option.none(), false)
    val goal3b = new GoalRequest(Option.none(), "issueType = Bug", Option.some[java.lang.Long](86400000L), Option.none(), false)
    updatedGoals = goalClient.updateAll(projectOneKey, metric.getId, new GoalsRequest(List(goal1b,goal2b,goal3b,defaultGoal).asJava))

    updatedGoals.size() should equal(4)

    existingGoals = goalClient.getAll(projectOneKey, metric.getId)
    existingGoals.size() should equal(4)
    // Each goal from the fresh read must match the update response at the same position, including
    // the id, so the stored order follows the response order.
    existingGoals.get(0) should beLike (GoalResponse.of(updatedGoals.get(0).getId, updatedGoals.get(0).getJqlQuery, updatedGoals.get(0).getDuration,
      com.atlassian.fugue.Option.none(), updatedGoals.get(0).isDefaultGoal))
    existingGoals.get(1) should beLike (GoalResponse.of(updatedGoals.get(1).getId, updatedGoals.get(1).getJqlQuery, updatedGoals.get(1).getDuration,
      com.atlassian.fugue.Option.none(), updatedGoals.get(1).isDefaultGoal))
    existingGoals.get(2) should beLike (GoalResponse.of(updatedGoals.get(2).getId, updatedGoals.get(2).getJqlQuery, updatedGoals.get(2).getDuration,
      com.atlassian.fugue.Option.none(), updatedGoals.get(2).isDefaultGoal))
    existingGoals.get(3) should beLike (GoalResponse.of(updatedGoals.get(3).getId, updatedGoals.get(3).getJqlQuery, updatedGoals.get(3).getDuration,
      com.atlassian.fugue.Option.none(), updatedGoals.get(3).isDefaultGoal))

    // The same goals are resubmitted in a different order to check that the stored order follows
    // the request order.
    updatedGoals = goalClient.updateAll(projectOneKey, metric.getId, new GoalsRequest(List(goal2b,goal3b,goal1b,defaultGoal).asJava))

    updatedGoals.size() should equal(4)
    // These expectations are built from the request objects with an id of -1 instead of the ids
    // from a previous response.
    updatedGoals.get(0) should beLike (GoalResponse.of(-1, goal2b.getJqlQuery, Option.some(goal2b.getDuration), Option.none(), goal2b.isDefaultGoal))
    updatedGoals.get(1) should beLike (GoalResponse.of(-1, goal3b.getJqlQuery, Option.some(goal3b.getDuration), Option.none(), goal3b.isDefaultGoal))
    updatedGoals.get(2) should beLike (GoalResponse.of(-1, goal1b.getJqlQuery, Option.some(goal1b.getDuration), Option.none(), goal1b.isDefaultGoal))
    updatedGoals.get(3) should beLike (GoalResponse.of(-1, defaultGoal.getJqlQuery, Option.some(defaultGoal.getDuration), Option.none(), defaultGoal.isDefaultGoal))

    existingGoals = goalClient.getAll(projectOneKey, metric.getId)
    existingGoals.size() should equal(4)
    // Reading again confirms that the reordering was persisted, not just echoed back by the
    // update.
    existingGoals.get(0) should beLike (GoalResponse.of(-1, goal2b.getJqlQuery, Option.some(goal2b.getDuration), Option.none(), goal2b.isDefaultGoal))
    existingGoals.get(1) should beLike (GoalResponse.of(-1, goal3b.getJqlQuery, Option.some(goal3b.getDuration), Option.none(), goal3b.isDefaultGoal))
    existingGoals.get(2) should beLike (GoalResponse.of(-1, goal1b.getJqlQuery, Option.some(goal1b.getDuration), Option.none(), goal1b.isDefaultGoal))
    existingGoals.get(3) should beLike (GoalResponse.of(-1, defaultGoal.getJqlQuery, Option.some(defaultGoal.getDuration), Option.none(), defaultGoal.isDefaultGoal))

    // Submitting only goal3b and the default goal removes the other two. An update replaces the
    // entire list rather than merging into it.
    updatedGoals = goalClient.updateAll(projectOneKey, metric.getId, new GoalsRequest(List(goal3b,defaultGoal).asJava))

    updatedGoals.size() should equal(2)
    updatedGoals.get(0) should beLike (GoalResponse.of(-1, goal3b.getJqlQuery, Option.some(goal3b.getDuration), Option.none(), goal3b.isDefaultGoal))
    updatedGoals.get(1) should beLike (GoalResponse.of(-1, defaultGoal.getJqlQuery, Option.some(defaultGoal.getDuration), Option.none(), defaultGoal.isDefaultGoal))

    existingGoals = goalClient.getAll(projectOneKey, metric.getId)
    // Only the two submitted goals remain, with the default goal still last.
    existingGoals.size() should equal(2)
    existingGoals.get(0) should beLike (GoalResponse.of(-1, goal3b.getJqlQuery, Option.some(goal3b.getDuration), Option.none(), goal3b.isDefaultGoal))
    existingGoals.get(1) should beLike (GoalResponse.of(-1, defaultGoal.getJqlQuery, Option.some(defaultGoal.getDuration), Option.none(), defaultGoal.isDefaultGoal))

    // Errors
    // Metric doesn't exist
    goalClient.getAllWithError(projectOneKey, -1L, 404)

    // Tries to remove the default goal
    goalClient.updateAllWithErrors(projectOneKey, metric.getId, new GoalsRequest(List(goal2b,goal3b,goal1b).asJava), 400)
    // Default goal is not the last one
    goalClient.updateAllWithErrors(projectOneKey, metric.getId, new GoalsRequest(List(defaultGoal, goal2b,goal3b,goal1b).asJava), 400)
    // Tries to remove all the goals
    goalClient.updateAllWithErrors(projectOneKey, metric.getId, new GoalsRequest(List.empty[GoalRequest].asJava), 400)

    // Project key doesn't exist
    goalClient.updateAllWithErrors("AABBCCDD", metric.getId, new GoalsRequest(List(goal2b,goal3b,goal1b).asJava), 404)
    // Metric doesn't exist
    goalClient.updateAllWithErrors(projectOneKey, -1L, new GoalsRequest(List(goal2b,goal3b,goal1b,defaultGoal).asJava), 404)
  }

}

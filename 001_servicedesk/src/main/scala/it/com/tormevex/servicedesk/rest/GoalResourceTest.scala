/*
 * Exercises the service desk goal REST endpoints end to end for one time metric created in project
 * one, in a single scenario where each step depends on the stored goals left by the one before.
 * Goals are always sent as a whole list through updateAll, which replaces the metric's goal set,
 * and are read back with getAllByMetric to check what was stored beyond what the response claims.
 * Rejected updates go through updateAllWithErrors or getAllWithError with the expected HTTP
 * status. The steps cover the default goal, validation of JQL and list shape, reordering, removal,
 * and not-found cases.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import com.atlassian.servicedesk.webtest.json.models.sla.{GoalDTO, GoalRequest, GoalsRequest}
import com.atlassian.servicedesk.webtest.client.sla._
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.matchers.ServiceDeskModelMatchers._
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import collection.JavaConverters._
import io.atlassian.fugue.{Option => GOption}

/**
 * Runs the ScalaTest suite under JUnit; the mixed-in traits supply rest, environmentData,
 * projectOneKey, ADMIN_FOR_PROJECT_ONE and the beLike matcher used below.
 */
@RunWith(classOf[JUnitRunner])
class GoalResourceTest
  extends ServiceDeskFunSuite
    with RestSupport
    with ServiceDeskTestMatcher
    with ServiceDeskAdminClient
    with BasicTestSetup {

  /**
   * Both clients are built from the same environmentData but each carries its own user, so each
   * has to be switched with as() on its own.
   */
  val goalClient = new GoalClient(environmentData)
  val timeMetricClient = new TimeMetricClient(environmentData)
  test("Get updated goals") {
    // All three clients are set to the project admin before any call, because the metric and goals
    // below are created and changed through different clients.
    rest.as(ADMIN_FOR_PROJECT_ONE)
    timeMetricClient.as(ADMIN_FOR_PROJECT_ONE)
    goalClient.as(ADMIN_FOR_PROJECT_ONE)

    // The new metric's id scopes every goal read and update that follows.
    val metric = timeMetricClient.createTimeMetricByFieldName(projectOneKey, "totoMetric", "totoCf")

    // At this point there should only be the default goal
    var existingGoals = goalClient.getAllByMetric(projectOneKey, metric.getId)
    // A newly created metric already has one goal, the default one, with no duration and an empty
    // query.
    existingGoals.size should equal(1)
    existingGoals.get(0).isDefaultGoal should be(true)
    Option(existingGoals.get(0).getDuration) should be('empty)
    existingGoals.get(0).getJqlQuery should be("")

    // The default goal needs to have a duration
    val allRemainingGoal = new GoalRequest(GOption.none[java.lang.Long], "", GOption.some[java.lang.Long](172800000L), GOption.none[java.lang.Long], true)
    // Sending only the default goal, now with a duration, replaces the list; the response has one
    // goal.
    var updatedGoals = goalClient.updateAll(projectOneKey, metric.getId, new GoalsRequest(List(allRemainingGoal).asJava))
    updatedGoals.size should equal(1)

    // Reads again so the check covers what was stored, not just the update response.
    existingGoals = goalClient.getAllByMetric(projectOneKey, metric.getId)
    existingGoals.size should equal(1)
    existingGoals.get(0).getJqlQuery should equal("")
    existingGoals.get(0).getDuration should be(172800000L)
    existingGoals.get(0).isDefaultGoal should equal(true)

    // Starts from the stored default goal, sets its duration again to the same value, and adds a
    // query so the next call can be rejected.
    val defaultGoal = existingGoals.get(0).toRequest()
    defaultGoal.setDuration(172800000L)
    // Cannot have JQL query on the default goal
    defaultGoal.setJqlQuery("assignee = currentUser()")
    // The rejected update must leave the stored goals unchanged, which the following successful
    // update relies on.
    goalClient.updateAllWithErrors(projectOneKey, metric.getId, new GoalsRequest(List(defaultGoal).asJava), 400)

    // Let's fix the request
    defaultGoal.setJqlQuery("")
    // With the query cleared, the same request succeeds and the response echoes its duration and
    // empty query.
    updatedGoals = goalClient.updateAll(projectOneKey, metric.getId, new GoalsRequest(List(defaultGoal).asJava))
    updatedGoals.get(0).getDuration should equal(defaultGoal.getDuration())
    updatedGoals.get(0).getJqlQuery should equal(defaultGoal.getJqlQuery())

    // Let's create 3 non default goals
    var goal1 = new GoalRequest(GOption.none[java.lang.Long], "Wrong JQL 1234567890-", GOption.some[java.lang.Long](14400000L), GOption.none[java.lang.Long], false)
    // Only goal1 has malformed JQL, yet the whole four-goal list below is expected to fail with
    // 400.
    var goal2 = new GoalRequest(GOption.none[java.lang.Long], "Priority = Blocker", GOption.some[java.lang.Long](14400000L), GOption.none[java.lang.Long], false)
    var goal3 = new GoalRequest(GOption.none[java.lang.Long], "issueType = Fault", GOption.some[java.lang.Long](86400000L), GOption.none[java.lang.Long], false)

    // Query is invalid
    goalClient.updateAllWithErrors(projectOneKey, metric.getId, new GoalsRequest(List(goal1, goal2, goal3, defaultGoal).asJava), 400)

    // Let's fix the query
    goal1 = new GoalRequest(GOption.none[java.lang.Long], "Priority = Blocker", GOption.some[java.lang.Long](14400000L), GOption.none[java.lang.Long], false)
    // The vars are replaced by new requests; goal1 and goal2 now differ only by priority, and none
    // has an id.
    goal2 = new GoalRequest(GOption.none[java.lang.Long], "Priority = Major", GOption.some[java.lang.Long](14400000L), GOption.none[java.lang.Long], false)
    goal3 = new GoalRequest(GOption.none[java.lang.Long], "issueType = Bug", GOption.some[java.lang.Long](86400000L), GOption.none[java.lang.Long], false)

    // The default goal is placed last; all four goals are saved.
    updatedGoals = goalClient.updateAll(projectOneKey, metric.getId, new GoalsRequest(List(goal1, goal2, goal3, defaultGoal).asJava))
    updatedGoals.size should equal(4)

    existingGoals = goalClient.getAllByMetric(projectOneKey, metric.getId)
    existingGoals.size should equal(4)
    // Each stored goal is matched at the same index as the response, using the response's ids, so
    // stored order must equal submitted order.
    existingGoals.get(0) should beLike (GoalDTO.of(updatedGoals.get(0).getId, updatedGoals.get(0).getJqlQuery, GOption.some(updatedGoals.get(0).getDuration), GOption.none[java.lang.Long], updatedGoals.get(0).isDefaultGoal))
    existingGoals.get(1) should beLike (GoalDTO.of(updatedGoals.get(1).getId, updatedGoals.get(1).getJqlQuery, GOption.some(updatedGoals.get(1).getDuration), GOption.none[java.lang.Long], updatedGoals.get(1).isDefaultGoal))
    existingGoals.get(2) should beLike (GoalDTO.of(updatedGoals.get(2).getId, updatedGoals.get(2).getJqlQuery, GOption.some(updatedGoals.get(2).getDuration), GOption.none[java.lang.Long], updatedGoals.get(2).isDefaultGoal))
    existingGoals.get(3) should beLike (GoalDTO.of(updatedGoals.get(3).getId, updatedGoals.get(3).getJqlQuery, GOption.some(updatedGoals.get(3).getDuration), GOption.none[java.lang.Long], updatedGoals.get(3).isDefaultGoal))

    // Let's reorder the goals
    updatedGoals = goalClient.updateAll(projectOneKey, metric.getId, new GoalsRequest(List(goal2, goal3, goal1, defaultGoal).asJava))
    updatedGoals.size should equal(4)

    // Expectations come from the request objects with -1 in the id slot, and positions follow the
    // new submission order goal2, goal3, goal1, default.
    updatedGoals.get(0) should beLike (GoalDTO.of(-1, goal2.getJqlQuery, GOption.some(goal2.getDuration), GOption.none[java.lang.Long], goal2.isDefaultGoal))
    updatedGoals.get(1) should beLike (GoalDTO.of(-1, goal3.getJqlQuery, GOption.some(goal3.getDuration), GOption.none[java.lang.Long], goal3.isDefaultGoal))
    updatedGoals.get(2) should beLike (GoalDTO.of(-1, goal1.getJqlQuery, GOption.some(goal1.getDuration), GOption.none[java.lang.Long], goal1.isDefaultGoal))
    updatedGoals.get(3) should beLike (GoalDTO.of(-1, defaultGoal.getJqlQuery, GOption.some(defaultGoal.getDuration), GOption.none[java.lang.Long], defaultGoal.isDefaultGoal))

    existingGoals = goalClient.getAllByMetric(projectOneKey, metric.getId)
    existingGoals.size should equal(4)
    // The new order is also what getAllByMetric returns afterwards.
    existingGoals.get(0) should beLike (GoalDTO.of(-1, goal2.getJqlQuery, GOption.some(goal2.getDuration), GOption.none[java.lang.Long], goal2.isDefaultGoal))
    existingGoals.get(1) should beLike (GoalDTO.of(-1, goal3.getJqlQuery, GOption.some(goal3.getDuration), GOption.none[java.lang.Long], goal3.isDefaultGoal))
    existingGoals.get(2) should beLike (GoalDTO.of(-1, goal1.getJqlQuery, GOption.some(goal1.getDuration), GOption.none[java.lang.Long], goal1.isDefaultGoal))
    existingGoals.get(3) should beLike (GoalDTO.of(-1, defaultGoal.getJqlQuery, GOption.some(defaultGoal.getDuration), GOption.none[java.lang.Long], defaultGoal.isDefaultGoal))

    // Let's remove goals
    updatedGoals = goalClient.updateAll(projectOneKey, metric.getId, new GoalsRequest(List(goal3, defaultGoal).asJava))
    updatedGoals.size should equal(2)
    updatedGoals.get(0) should beLike (GoalDTO.of(-1, goal3.getJqlQuery, GOption.some(goal3.getDuration), GOption.none[java.lang.Long], goal3.isDefaultGoal))
    updatedGoals.get(1) should beLike (GoalDTO.of(-1, defaultGoal.getJqlQuery, GOption.some(defaultGoal.getDuration), GOption.none[java.lang.Long], defaultGoal.isDefaultGoal))

    existingGoals = goalClient.getAllByMetric(projectOneKey, metric.getId)
    existingGoals.size should equal(2)
    existingGoals.get(0) should beLike (GoalDTO.of(-1, goal3.getJqlQuery, GOption.some(goal3.getDuration), GOption.none[java.lang.Long], goal3.isDefaultGoal))
    existingGoals.get(1) should beLike (GoalDTO.of(-1, defaultGoal.getJqlQuery, GOption.some(defaultGoal.getDuration), GOption.none[java.lang.Long], defaultGoal.isDefaultGoal))

    // Reading goals for metric id -1 is expected to give 404.
    goalClient.getAllWithError(projectOneKey, -1L, 404)

    // Update with errors 404 and 400
    goalClient.updateAllWithErrors(projectOneKey, metric.getId, new GoalsRequest(List(goal2, goal3, goal1).asJava), 400) // Must have a default goal
    goalClient.updateAllWithErrors(projectOneKey, metric.getId, new GoalsRequest(List(defaultGoal, goal2, goal3, goal1).asJava), 400) // Default goal must be last
    goalClient.updateAllWithErrors(projectOneKey, metric.getId, new GoalsRequest((Nil: List[GoalRequest]).asJava), 400) // Must have non empty request
    // An unknown project key gives 404 even though this list also lacks a default goal, so the
    // not-found result takes precedence over the 400 validation error.
    goalClient.updateAllWithErrors("AABBCCDD", metric.getId, new GoalsRequest(List(goal2, goal3, goal1).asJava), 404) // Invalid project key
    // The list is valid here, so the 404 can only come from the metric id -1.
    goalClient.updateAllWithErrors(projectOneKey, -1L, new GoalsRequest(List(goal2, goal3, goal1, defaultGoal).asJava), 404) // Invalid metric id
  }
}

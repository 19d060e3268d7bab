/*
 * Integration tests that drive a queue REST client against a service desk project. They cover
 * listing, creating, renaming, moving and deleting queues, editing a queue's columns, and scoping
 * its JQL to the project. Each test first picks the acting user on `queueClient`, then calls
 * `createQueue` and `getQueues`, which fail the test on any error response and return the
 * unwrapped result. Queues created in `projectOneKey` are never cleaned up here, and the move
 * tests expect the project to already hold enough queues.
 */
package it.com.tormevex.servicedesk.rest

import java.util.Collections

import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.json.models.queue.QueueResponse
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.constants.QueuesConstants
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class QueueResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher with TestConstants
  with ServiceDeskAdminClient with ServiceDeskWebClient with ServiceDeskTestUtil with QueuesConstants with BasicTestSetup {

  /**
   * Asserts that the client's Either is a Right before unwrapping it, so a Left fails the test at
   * the assertion rather than at `.right.get`.
   */
  private def createQueue(projectKey: String, name: String, jql: String, columns: java.util.List[String]): QueueResponse = {
    val queue = queueClient.createQueue(projectKey, name, jql, columns)
    queue.isRight should be (true)
    queue.right.get
  }

  /**
   * Uses the same Right-or-fail pattern for the project's ordered queue list.
   */
  private def getQueues(projectKey: String): java.util.List[QueueResponse] = {
    val queues = queueClient.getQueues(projectKey)
    queues.isRight should be (true)
    queues.right.get
  }

  test("Get queues successfully") {
    queueClient.as(ADMIN_FOR_PROJECT_ONE)

    // Two reads should agree: the first queue of the second listing must appear in the first. This
    // needs at least one queue, or `get(0)` throws.
    val queues1 = getQueues(projectOneKey)
    val queues2 = getQueues(projectOneKey)

    queues1.contains(queues2.get(0)) should be (true)
  }

  test("Add queues successfully") {
    queueClient.as(ADMIN_FOR_PROJECT_ONE)

    val alphaQueue = createQueue(projectOneKey, s"Alpha Queue for ${projectOneKey}", "", Collections.emptyList())
    val betaQueue = createQueue(projectOneKey, s"Beta Queue for ${projectOneKey}", "", Collections.emptyList())

    val queues = getQueues(projectOneKey)

    // `contains` compares the created responses with the listed entries by equality.
    queues.contains(alphaQueue) should be (true)
    queues.contains(betaQueue) should be (true)
  }

  test("Update queues sucessfully") {
    queueClient.as(ADMIN_FOR_PROJECT_ONE)
    val alphaQueue = createQueue(projectOneKey, "Alpha", "", Collections.emptyList())

    // Only the name changes, so the JQL and the complete JQL must match the values returned at
    // creation.
    queueClient.updateQueue(projectOneKey, alphaQueue.getId , "Unus", "", Collections.emptyList())

    val queue = queueClient.getQueue(projectOneKey, alphaQueue.getId)

    queue.isDefined should be (true)
    queue.get.getName should be ("Unus")
    queue.get.getProjectKey should be (projectOneKey)
    queue.get.getJql should be (alphaQueue.getJql)
    queue.get.getCompleteJql should be (alphaQueue.getCompleteJql)
  }

  test("Shift queue first") {
    queueClient.as(ADMIN_FOR_PROJECT_ONE)
    val alphaQueue = createQueue(projectOneKey, "Alpha", "", Collections.emptyList())
    var queues = getQueues(projectOneKey)
    queues.size should be > 1
    // Precondition: if "Alpha" were already first, the move could not be observed.
    queues.get(0).getName should not be "Alpha"

    // A position of "First" with an empty target URL moves the queue to the top.
    queueClient.moveQueue(projectOneKey, alphaQueue.getId, "First", "")
    queues = getQueues(projectOneKey)
    queues.get(0).getName should be ("Alpha")
  }

  test("Shift queue down successfully") {
    queueClient.as(ADMIN_FOR_PROJECT_ONE)
    val queues = getQueues(projectOneKey)
    queues.size should be > 1

    val firstQueue = queues.get(0)
    val lastQueue = queues.get(queues.size - 1)

    // Moving after the last queue's URL sends the first queue to the end, so queues A, B, C become
    // B, C, A.
    queueClient.moveQueue(projectOneKey, firstQueue.getId, "", s"/jira/rest/servicedesk/1/servicedesk/${projectOneKey}/queues/${lastQueue.getId}")

    val newQueues = getQueues(projectOneKey)
    newQueues.get(newQueues.size() - 1).getId should be (firstQueue.getId)
  }

  test("Shift queue up successfully") {
    queueClient.as(ADMIN_FOR_PROJECT_ONE)
    val queues = getQueues(projectOneKey)
    // At least three queues are needed so the last queue is not already second.
    queues.size should be > 2

    val firstQueue = queues.get(0)
    val secondQueue = queues.get(1)
    val lastQueue = queues.get(queues.size - 1)

    // Placing the last queue after the first puts it at index 1, so A, B, C become A, C, B.
    queueClient.moveQueue(projectOneKey, lastQueue.getId.toInt, "", s"/jira/rest/servicedesk/1/servicedesk/${projectOneKey}/queues/${firstQueue.getId}")

    val newQueues = getQueues(projectOneKey)
    newQueues.get(1).getId should be (lastQueue.getId)
  }

  test("Delete queues") {
    queueClient.as(ADMIN_FOR_PROJECT_ONE)

    val alphaQueue = createQueue(projectOneKey, "Alpha", "", Collections.emptyList())
    val betaQueue = createQueue(projectOneKey, "Beta", "", Collections.emptyList())

    // Deletes both queues in one call by passing an array of their ids.
    queueClient.deleteQueue(projectOneKey, Array(alphaQueue.getId, betaQueue.getId))

    val queues = getQueues(projectOneKey)
    queues.contains(alphaQueue) should be (false)
    queues.contains(betaQueue) should be (false)
  }

  test("Column addition and deletion") {
    queueClient.as(ADMIN_FOR_PROJECT_ONE)
    val qName = "Alpha"

    // Appends "assignee" and drops "issuekey". `diff` removes only the first matching occurrence,
    // so a default list of issuekey and summary becomes summary and assignee.
    val updatedColumns = (defaultQueueColumns :+ "assignee").diff(List("issuekey"))
    val reordered = updatedColumns.diff(List("summary") :+ "summary")

    val alphaQueue = createQueue(projectOneKey, qName, "", Collections.emptyList())
    // The queue is created with no columns, and the update must then store the new list in exactly
    // this order.
    queueClient.updateQueue(projectOneKey, alphaQueue.getId , qName, "", updatedColumns.asJava)
    val queue = queueClient.getQueue(projectOneKey, alphaQueue.getId)

    queue.isDefined should be (true)
    queue.get.getColumns should be (updatedColumns.asJava)
  }

  test("Column reordering") {
    queueClient.as(ADMIN_FOR_PROJECT_ONE)
    val qName = "Alpha"

    // Removes "summary" and appends it again, which moves it to the end while keeping the other
    // columns in order.
    val reordered = defaultQueueColumns.diff(List("summary")) :+ "summary"

    val alphaQueue = createQueue(projectOneKey, qName, "", Collections.emptyList())
    queueClient.updateQueue(projectOneKey, alphaQueue.getId , qName, "", reordered.asJava)
    val queue = queueClient.getQueue(projectOneKey, alphaQueue.getId)

    queue.isDefined should be (true)
    queue.get.getColumns should be (reordered.asJava)
  }

  test("Queue JQL is correctly limited to project") {
    // Acts as the global admin rather than the project admin.
    queueClient.asAdmin
    val queue1 = createQueue(projectOneKey, "Test queue I", "", Collections.emptyList())
    // With empty JQL only the project clause remains. A filter is joined after the project clause
    // with AND, while a bare ORDER BY is appended with no AND.
    queue1.getCompleteJql should be (s"project = ${projectOneKey}")

    val queue2 = createQueue(projectOneKey, "Test queue II", s"assignee = ${ADMIN_FOR_PROJECT_ONE} ORDER BY summary ASC", Collections.emptyList())
    queue2.getCompleteJql should be (s"project = ${projectOneKey} AND assignee = ${ADMIN_FOR_PROJECT_ONE} ORDER BY summary ASC")

    val queue3 = createQueue(projectOneKey, "Test queue III", "ORDER BY summary ASC", Collections.emptyList())
    queue3.getCompleteJql should be (s"project = ${projectOneKey} ORDER BY summary ASC")
  }
}

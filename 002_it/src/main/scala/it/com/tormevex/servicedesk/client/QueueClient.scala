/*
 * Wraps the service desk queue REST endpoints for tests. Every URL starts from
 * serviceDeskUrl(projectKey) plus "/queues". Single-queue, move and poll URLs extend that prefix.
 * Requests go through the shared rest client. Replies are converted with the spray-style formats
 * imported at the top of the trait.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._

trait QueueClient extends RestSupport with TestConstants {

  import it.com.tormevex.servicedesk.json.models.QueueListResponse._
  import it.com.tormevex.servicedesk.json.models.QueueResponse._
  import it.com.tormevex.servicedesk.json.models.QueueSaveRequest._
  import it.com.tormevex.servicedesk.json.models.ReorderRequest._

  val queuesUrl: String => String = serviceDeskUrl(_: String) + "/queues"
  val queueUrl: (String, Int) => String = (projectKey: String, queueId: Int) => queuesUrl(projectKey) + s"/$queueId"
  val moveUrl: (String, Int) => String = (projectKey: String, queueId: Int) => s"${queueUrl(projectKey, queueId)}/move"
  /**
   * For example, ("SD", 5, 1000) appends "/poll?projectIssueCount=5&projectUpdatedDate=1000" to
   * the queues URL for "SD".
   */
  val queuesPollUrl: (String, Long, Long) => String = (projectKey: String, projectIssueCount: Long, projectUpdatedDate: Long) =>
    s"${queuesUrl(projectKey)}/poll?projectIssueCount=$projectIssueCount&projectUpdatedDate=$projectUpdatedDate"

  /** Get all queues for given projectKey */
  def getQueues(projectKey: String): List[QueueResponse] = {
    rest
      .getJSON(queuesUrl(projectKey))
      .convertTo[List[QueueResponse]]
  }

  /** Create queue from given attributes */
  def createQueue(projectKey: String,
                  name: String,
                  jql: String,
                  columns: List[String]): QueueResponse = {
    rest
      .postJSON(queuesUrl(projectKey), QueueSaveRequest(-1, name, jql, columns))
      .convertTo[QueueResponse]
  }

  /** Get a queue by Id */
  def getQueue(projectKey: String, queueId: Int): QueueResponse = {
    rest
      .getJSON(queueUrl(projectKey, queueId))
      .convertTo[QueueResponse]
  }

  /** Update a queue by Id */
  def updateQueue(projectKey: String,
                  queueId: Int,
                  name: String,
                  jql: String,
                  columns: List[String]): QueueResponse = {
    rest
      .putJSON(queueUrl(projectKey, queueId), QueueSaveRequest(queueId, name, jql, columns))
      .convertTo[QueueResponse]
  }

  /** Move a queue */
  def moveQueue(projectKey: String,
                queueId: Int,
                position: String,
                after: String): Unit = rest
    .postJSON(moveUrl(projectKey, queueId), ReorderRequest(position, after))

  /** Delete a queue by Id */
  def deleteQueue(projectKey: String, queueId: Int): Unit = {
    rest
      .deleteJSON(queueUrl(projectKey, queueId))
  }

  /**
    * Poll the queue list for changes
    */
  def pollQueuesChanges(projectKey: String, projectIssueCount: Long, projectUpdatedDate: Long): Option[QueueListResponse] = {
    val responsePair = rest
      .getJSONOrStatusCode(queuesPollUrl(projectKey, projectIssueCount, projectUpdatedDate))

    // The status code in _1 is ignored. An absent body becomes None and any present body is parsed
    // as a QueueListResponse.
    responsePair._2 match {
      case None => None
      case Some(response) => Some(response.convertTo[QueueListResponse])
    }
  }

}

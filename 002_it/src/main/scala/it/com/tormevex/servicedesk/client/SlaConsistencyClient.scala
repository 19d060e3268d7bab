/*
 * Drives the SLA consistency endpoints of a service desk project for integration tests. Queueing,
 * unqueueing and reading queue progress share one project URL and differ only by HTTP verb, while
 * consistency data comes from a separate agent path. waitUntilConsistencyOk polls that data until
 * it reports up to date.
 */
package it.com.tormevex.servicedesk.client

import java.util.concurrent.TimeoutException

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.{QueueProgressInfoResponse, SLAConsistencyDataResponse}

trait SlaConsistencyClient extends RestSupport with TestConstants {

  /**
   * Milliseconds, measured against System.currentTimeMillis differences in waitUntilConsistencyOk,
   * so 300000 is five minutes.
   */
  val DEFAULT_CONSISTENCY_WAIT_TIMEOUT = 300000L

  val consistencyUrl = (key: String) => serviceDeskUrl(key) + "/sla/consistency"

  /**
   * Unlike consistencyUrl, this is a fixed relative path and is not built through serviceDeskUrl.
   */
  val agentConsistencyUrl = (key: String) => s"rest/servicedesk/1/servicedesk/agent/$key/sla/consistencydata"

  def getQueueProgressInfo(projectKey: String): QueueProgressInfoResponse = {
    rest.getJSON(consistencyUrl(projectKey)).convertTo[QueueProgressInfoResponse]
  }

  def queueServiceDesk(projectKey: String): QueueProgressInfoResponse = {
    rest.postJSON(consistencyUrl(projectKey)).convertTo[QueueProgressInfoResponse]
  }

  def unqueueServiceDesk(projectKey: String): Unit = {
    rest.deleteJSON(consistencyUrl(projectKey))
  }

  def getConsistencyData(projectKey: String): SLAConsistencyDataResponse = {
    rest.getJSON(agentConsistencyUrl(projectKey)).convertTo[SLAConsistencyDataResponse]
  }

  /**
   * Returns at once, without sleeping, if the first read is already up to date; otherwise it
   * re-reads every 200 ms.
   */
  def waitUntilConsistencyOk(projectKey: String, timeout: Long = DEFAULT_CONSISTENCY_WAIT_TIMEOUT) = {
    var data = getConsistencyData(projectKey)

    if(!data.upToDate) {
      val startTime = System.currentTimeMillis()
      var upToDate = false

      // poll until the data is up to date, failing once the timeout has passed
      while (!upToDate) {
        Thread.sleep(200)
        data = getConsistencyData(projectKey)

        // The deadline is checked only after a read that is still stale, so a read that turns up
        // to date just past the timeout still returns normally. For example, with timeout 1000 a
        // stale read at 1200 ms throws.
        if(!data.upToDate && (System.currentTimeMillis() - startTime) > timeout) {
          throw new TimeoutException("SLA Consistency wait timeout " + timeout + " ms")
        }
        upToDate = data.upToDate
      }
    }
  }
}

/*
 * A Hallelujah client listener that writes the details of failed and errored test results to an
 * SLF4J logger. Both callbacks log at error level and return true.
 */
package hallelujah.test

import com.atlassian.buildeng.hallelujah.api.client.{AbstractClientListener, ClientTestCaseProvider, ClientTestCaseResultCollector, ClientTestCaseRunner}
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult
import org.slf4j.LoggerFactory

case object SystemOutTestFailureLoggerListener extends AbstractClientListener {

  val logger = LoggerFactory.getLogger(this.getClass)

  override def onFailure(clientTestCaseRunner: ClientTestCaseRunner,
                         clientTestCaseProvider: ClientTestCaseProvider,
                         clientTestCaseResultCollector: ClientTestCaseResultCollector,
                         result: TestCaseResult): Boolean = {
    // Logs the toString of the result's failure; the other arguments are not used.
    logger.error(result.failure.toString)
    true
  }

  override def onError(clientTestCaseRunner: ClientTestCaseRunner,
                       clientTestCaseProvider: ClientTestCaseProvider,
                       clientTestCaseResultCollector: ClientTestCaseResultCollector,
                       result: TestCaseResult): Boolean = {
    // Same as onFailure, but for the result's error.
    logger.error(result.error.toString)
    true
  }
}

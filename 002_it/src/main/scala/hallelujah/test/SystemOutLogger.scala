/*
 * Prints a line to standard output through TestOrderLogger when a test starts and when it ends
 * with a pass, failure or error. Each of the four listener callbacks uses only the test name, plus
 * the duration for results, and ignores the runner, provider and collector it is given. Every
 * callback returns true, whatever the result.
 */
package hallelujah.test

import com.atlassian.buildeng.hallelujah.api.client.{ClientTestCaseProvider, ClientTestCaseResultCollector, AbstractClientListener, ClientTestCaseRunner}
import com.atlassian.buildeng.hallelujah.api.model.{TestCaseResult, TestCaseName}
import it.com.tormevex.servicedesk.TestOrderLogger

/**
 * A client listener implementation that does nothing but log test starts and results
 */
case object SystemOutLogger extends AbstractClientListener {
  /**
   * The status word is the only difference between the three end-of-test callbacks: "PASSED" here,
   * "FAILURE" and "ERROR" below, each passed with the result's class name, method name and
   * duration.
   */
  override def onPass(clientTestCaseRunner: ClientTestCaseRunner,
                      clientTestCaseProvider: ClientTestCaseProvider,
                      clientTestCaseResultCollector: ClientTestCaseResultCollector,
                      result: TestCaseResult): Boolean = {

    TestOrderLogger.printTestEnded(result.testCaseName.className, result.testCaseName.methodName, "PASSED", result.duration)
    // Returned unconditionally, so logging never changes the Boolean the caller receives.
    true
  }
  override def onFailure(clientTestCaseRunner: ClientTestCaseRunner,
                         clientTestCaseProvider: ClientTestCaseProvider,
                         clientTestCaseResultCollector: ClientTestCaseResultCollector,
                         result: TestCaseResult): Boolean = {

    TestOrderLogger.printTestEnded(result.testCaseName.className, result.testCaseName.methodName, "FAILURE", result.duration)
    true
  }

  override def onError(clientTestCaseRunner: ClientTestCaseRunner,
                       clientTestCaseProvider: ClientTestCaseProvider,
                       clientTestCaseResultCollector: ClientTestCaseResultCollector,
                       result: TestCaseResult): Boolean = {

    TestOrderLogger.printTestEnded(result.testCaseName.className, result.testCaseName.methodName, "ERROR", result.duration)
    true
  }
  /**
   * Logs only class and method names, because no result or duration exists yet when a test starts.
   */
  override def onTestStart(clientTestCaseRunner: ClientTestCaseRunner,
                           clientTestCaseProvider: ClientTestCaseProvider,
                           clientTestCaseResultCollector: ClientTestCaseResultCollector,
                           testCaseName: TestCaseName): Boolean = {

    TestOrderLogger.printTestStartup(testCaseName.className, testCaseName.methodName)
    true
  }
}

/*
 * Routes each requested test by class: ServiceDeskFunSuite subclasses go to the ScalaTest runner,
 * everything else to the JUnit runner. A stopwatch started before dispatch sets the reported
 * duration. Any non-fatal exception becomes a failed result built by TestCaseErrorFactory.
 */
package hallelujah.test

import java.util.concurrent.TimeUnit

import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseRunner
import com.atlassian.buildeng.hallelujah.api.model.{ TestCaseResult, TestCaseName }
import com.atlassian.buildeng.hallelujah.junit.JUnitClientTestCaseRunner
import com.google.common.base.Stopwatch
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import scala.util.control.NonFatal

case object TestRunnerDispatcher extends ClientTestCaseRunner {

  val junitTestRunner = new JUnitClientTestCaseRunner

  override def runTest(testCaseName: TestCaseName): TestCaseResult = {
    val stopWatch = Stopwatch.createUnstarted
    stopWatch.start()

    var testCaseResult: TestCaseResult = null
    try {

      // Class.forName needs the class on the classpath; a ClassNotFoundException is non-fatal, so
      // it ends up as an error result.
      if (isScalaTest(testCaseName.className)) {
        testCaseResult = JMSScalaTestRunner.runTest(testCaseName)
      } else {
        testCaseResult = junitTestRunner.runTest(testCaseName)
      }

      // Replaces the runner's own duration with wall time measured here; 1D forces floating
      // division, so 2345 ms gives 2.345.
      testCaseResult.duration = 1D * stopWatch.elapsed(TimeUnit.MILLISECONDS) / 1000
      testCaseResult
    } catch {
      case NonFatal(e) =>
        TestCaseErrorFactory.constructTestCaseError(testCaseName, e, Some(stopWatch))
    }
  }

  private def isScalaTest(className: String): Boolean = {
    classOf[ServiceDeskFunSuite].isAssignableFrom(Class.forName(className))
  }
}

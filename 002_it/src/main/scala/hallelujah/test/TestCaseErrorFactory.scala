/*
 * Turns a thrown error into a failed TestCaseResult that carries the error's message, its full
 * stack trace and a duration in seconds read from an optional stopwatch.
 */
package hallelujah.test

import java.util.concurrent.TimeUnit

import com.atlassian.buildeng.hallelujah.api.model.{ TestCaseName, TestCaseError, TestCaseResult }
import com.google.common.base.Stopwatch
import org.apache.commons.lang.exception.ExceptionUtils
import scala.concurrent.duration._

private object TestCaseErrorFactory {

  def constructTestCaseError(testCaseName: TestCaseName, error: Throwable, stopWatch: Option[Stopwatch]): TestCaseResult = {
    // A running stopwatch is stopped first so the reading is final; with no stopwatch the duration
    // is 0.
    val duration = stopWatch.map { sw =>
      if (sw.isRunning) {
        sw.stop()
      }

      // Nanoseconds become fractional seconds, e.g. 1,500,000,000 ns gives 1.5.
      Duration(sw.elapsed(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS).toUnit(TimeUnit.SECONDS)
    }.getOrElse(0D)

    val testError = new TestCaseError(s"Test Error - ${testCaseName.methodName}", error.getMessage, ExceptionUtils.getFullStackTrace(error))
    new TestCaseResult(testCaseName, false, duration, testError)
  }
}

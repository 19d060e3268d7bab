/*
 * Turns the ScalaTest events of one test into a single Hallelujah TestCaseResult. ScalaTest calls
 * apply for each event, and only succeeded, failed, ignored and canceled test events are kept in
 * the shared testEvents buffer, while every other event is dropped. Once the run is over,
 * buildTestResult reads that buffer and expects exactly one event in it. printThrowable and
 * getDuration format the exception text and the elapsed time for the result.
 */
package hallelujah.test

import java.util.concurrent.TimeUnit

import com.atlassian.buildeng.hallelujah.api.model.{TestCaseError, TestCaseFailure, TestCaseName, TestCaseResult}
import it.com.tormevex.servicedesk.Logging
import org.apache.commons.lang.exception.ExceptionUtils
import org.scalatest.Reporter
import org.scalatest.events._

import scala.collection.mutable.ListBuffer
import scala.concurrent.duration.Duration

case class ScalaTestHallelujahReporter() extends Reporter with Logging {

  /**
   * Mutable state shared by apply, which appends to it, and buildTestResult, which reads it;
   * nothing ever clears it.
   */
  val testEvents = ListBuffer.empty[Event]

  override def apply(event: Event) {
    event match {
      case TestStarting(ordinal, suiteName, suiteId, suiteClassName, testName, testText, formatter, rerunner, location, payload, threadName, timeStamp) => ()
      case e:TestSucceeded => testEvents += e
      case e:TestFailed => testEvents += e
      case e:TestIgnored => testEvents += e
      // Pending tests are not recorded, so a run whose only test is pending leaves the buffer
      // empty, and buildTestResult then throws.
      case e:TestPending =>  ()
      case e:TestCanceled => testEvents += e
      case SuiteStarting(ordinal, suiteName, suiteId, suiteClassName, formatter, rerunner, location, payload, threadName, timeStamp) => ()
      case SuiteCompleted(ordinal, suiteName, suiteId, suiteClassName, duration, formatter, location, rerunner, payload, threadName, timeStamp) => ()
      case SuiteAborted(ordinal, message, suiteName, suiteId, suiteClassName, throwable, duration, formatter, location, rerunner, payload, threadName, timeStamp) => ()
      case RunStarting(ordinal, testCount, configMap, formatter, location, payload, threadName, timeStamp) => ()
      case RunCompleted(ordinal, duration, summary, formatter, location, payload, threadName, timeStamp) => ()
      case RunStopped(ordinal, duration, summary, formatter, location, payload, threadName, timeStamp) => ()
      case RunAborted(ordinal, message, throwable, duration, summary, formatter, location, payload, threadName, timeStamp) => ()
      case InfoProvided(ordinal, message, nameInfo, throwable, formatter, location, payload, threadName, timeStamp) => ()
      case AlertProvided(ordinal, message, nameInfo, throwable, formatter, location, payload, threadName, timeStamp) => ()
      case NoteProvided(ordinal, message, nameInfo, throwable, formatter, location, payload, threadName, timeStamp) => ()
      case MarkupProvided(ordinal, text, nameInfo, formatter, location, payload, threadName, timeStamp) => ()
      case ScopeOpened(ordinal, message, nameInfo, formatter, location, payload, threadName, timeStamp) => ()
      case ScopeClosed(ordinal, message, nameInfo, formatter, location, payload, threadName, timeStamp) => ()
      case ScopePending(ordinal, message, nameInfo, formatter, location, payload, threadName, timeStamp) => ()
      case DiscoveryStarting(ordinal, configMap, threadName, timeStamp) => ()
      case DiscoveryCompleted(ordinal, duration, threadName, timeStamp) => ()
    }
  }

  /**
   * Exactly one buffered event is accepted; zero events, or two or more (for example when one
   * reporter sees several tests), are logged at error level and end in a RuntimeException.
   */
  def buildTestResult(): TestCaseResult = testEvents.size match {
    case x if x == 1 => testEvents.head match {
      case s:TestSucceeded =>
        // A missing suite class name becomes the literal "Empty Suite" in the test name.
        val testName = new TestCaseName(s.suiteClassName.getOrElse("Empty Suite"), s.testName)
        new TestCaseResult(testName, true, getDuration(s.duration))
      case f:TestFailed =>
        val testName = new TestCaseName(f.suiteClassName.getOrElse("Empty Suite"), f.testName)
        // Events recorded during the test, one per line, are put before the exception text in the
        // failure detail.
        val log = f.recordedEvents.map(e => e.toString).mkString("\n")
        val testFailure = new TestCaseFailure("Test Failed",
          f.message,
          s"""Events -
               |$log
               |${printThrowable(f.throwable)}""".stripMargin)
        // A failed test is reported as unsuccessful and carries a TestCaseFailure, while a
        // canceled test (below) carries a TestCaseError instead.
        new TestCaseResult(testName, false, getDuration(f.duration), testFailure)
      case c:TestCanceled =>
        val testName = new TestCaseName(c.suiteClassName.getOrElse("Empty Suite"), c.testName)
        val log = c.recordedEvents.map(e => e.toString).mkString("\n")
        val testError = new TestCaseError("Test Canceled",
          c.message,
          s"""Events -
               |$log
               |${printThrowable(c.throwable)}""".stripMargin)
        new TestCaseResult(testName, false, getDuration(c.duration), testError)
      case i:TestIgnored =>
        val testName = new TestCaseName(i.suiteClassName.getOrElse("Empty Suite"), i.testName)
        // Ignored tests should be valid
        new TestCaseResult(testName, true, 0.0)
      // Catch-all for any other Event subtype found in the buffer.
      case e =>
        throw new RuntimeException(s"Unexpected Test Result: $e")
    }
    case _ =>
      log.error(s"Expected to see only a single event but saw ${testEvents.size} events")
      testEvents.foreach(e => log.error(s"$e"))
      throw new RuntimeException("Unexpected Test Result")
  }

  /**
   * None gives an empty string; Some gives the exception message followed by the full stack trace
   * from commons-lang ExceptionUtils.
   */
  def printThrowable(e: Option[Throwable]): String = {
    e.map(t =>
      s"""
         |Exception - ${t.getMessage}
         |${ExceptionUtils.getStackTrace(t)}
       """.stripMargin
    ).getOrElse("")
  }

  /**
   * Milliseconds are converted to fractional seconds, so Some(1500) gives 1.5; a missing duration
   * gives 0.0.
   */
  def getDuration(d: Option[Long]): Double = {
    d.map(ms => Duration(ms, TimeUnit.MILLISECONDS).toUnit(TimeUnit.SECONDS)).getOrElse(0d)
  }
}

/*
 * Runs a one-test FlakeyTestRunner with servicedesk.flakeytest.rerun set to true and records every
 * event its reporter receives. Only TestStarting and TestSucceeded events are kept for the check,
 * so suite-level and other events do not affect it.
 */
package it.com.tormevex.servicedesk.flakeytests

import org.junit.runner.RunWith
import org.scalatest.events.{Event, TestStarting, TestSucceeded}
import org.scalatest.junit.JUnitRunner
import org.scalatest.{Args, FunSuite, Reporter}

/** FlakeyTestRunner in rerun mode: what the delegate reporter is told of a test that passes the first time. */
@RunWith(classOf[JUnitRunner])
class FlakeyTestRunnerTest extends FunSuite {

  test("a test that passes on the first run reaches the delegate as started, then succeeded") {
    var events = List[Event]()
    val suite = new FlakeyTestRunner {
      test("passes") {}
    }
    System.setProperty("servicedesk.flakeytest.rerun", "true")
    // Clearing the property in the finally keeps rerun mode from carrying over to later suites in
    // the same JVM, even if the run throws.
    try suite.run(None, Args(new Reporter { def apply(event: Event): Unit = events :+= event }))
    finally System.clearProperty("servicedesk.flakeytest.rerun")
    assert(events.collect { case e: TestStarting => "started " + e.testName; case e: TestSucceeded => "succeeded " + e.testName }
      == List("started passes", "succeeded passes"))
  }
}

package it.com.tormevex.servicedesk

import hallelujah.test.ScalaTestHallelujahReporter
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{Args, FunSuite}

/** ServiceDeskFunSuite.flakey: runs a test up to times + 1 times, holding on the first failure, and fails if it never fails. */
@RunWith(classOf[JUnitRunner])
class ServiceDeskFunSuiteTest extends FunSuite {

  private class Odd extends Throwable("odd")

  private def runFlakey(times: Int, duration: Int)(body: Int => Unit) = {
    var runs = 0
    val suite = new ServiceDeskFunSuite {
      flakey("t", times, duration) { runs += 1; body(runs) }
    }
    val reporter = ScalaTestHallelujahReporter()
    suite.run(Some("t"), Args(reporter))
    (reporter.buildTestResult(), runs)
  }

  test("the first failing run, by an Exception or an AssertionError, fails the test after holding for the duration") {
    for (failure <- Seq[Throwable](new RuntimeException("second run"), new AssertionError("second run"))) {
      val start = System.nanoTime
      val (result, runs) = runFlakey(times = 3, duration = 300)(run => if (run == 2) throw failure)
      assert(!result.passed && result.failure.message == "second run" && runs == 2)
      assert(System.nanoTime - start >= 300 * 1000000L)
    }
  }

  test("a test that passes every run fails; a throwable that is neither Exception nor Error fails it at once") {
    val (allPass, runs) = runFlakey(times = 2, duration = 1)(_ => ())
    assert(!allPass.passed && runs == 3)
    val start = System.nanoTime
    val (odd, oddRuns) = runFlakey(times = 2, duration = 20000)(_ => throw new Odd)
    assert(!odd.passed && oddRuns == 1 && System.nanoTime - start < 10000 * 1000000L)
  }
}

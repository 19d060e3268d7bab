/*
 * Exercises ServiceDeskFunSuite: how flakey repeats a test, how the tagging helpers label tests,
 * and how getAbpVersionMatcher reads the server version. runFlakey builds a one-test suite whose
 * body counts its runs and passes the run number to the supplied behaviour. It runs only that test
 * with a ScalaTestHallelujahReporter and returns the reporter's result together with the run
 * count. The version test points jira.host and jira.port at a local WireMock server and puts the
 * earlier values back afterwards.
 */
package it.com.tormevex.servicedesk

import com.github.tomakehurst.wiremock.WireMockServer
import com.github.tomakehurst.wiremock.client.WireMock._
import com.github.tomakehurst.wiremock.core.WireMockConfiguration.options
import hallelujah.test.ScalaTestHallelujahReporter
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{Args, FunSuite}

/** ServiceDeskFunSuite.flakey: runs a test up to times + 1 times, holding on the first failure, and fails if it never fails. */
@RunWith(classOf[JUnitRunner])
class ServiceDeskFunSuiteTest extends FunSuite {

  /**
   * Odd extends Throwable directly, so it is neither an Exception nor an Error.
   */
  private class Odd extends Throwable("odd")

  private def runFlakey(times: Int, duration: Int)(body: Int => Unit) = {
    var runs = 0
    val suite = new ServiceDeskFunSuite {
      // The body captures runs, so it counts executions across all repeats and numbers each one
      // from 1.
      flakey("t", times, duration) { runs += 1; body(runs) }
    }
    val reporter = ScalaTestHallelujahReporter()
    suite.run(Some("t"), Args(reporter))
    (reporter.buildTestResult(), runs)
  }

  test("the first failing run, by an Exception or an AssertionError, fails the test after holding for the duration") {
    for (failure <- Seq[Throwable](new RuntimeException("second run"), new AssertionError("second run"))) {
      val start = System.nanoTime
      // With times = 3 the test could run four times; failing on run 2 stops it there, so runs is
      // 2 and the check below needs at least 300 ms to have passed.
      val (result, runs) = runFlakey(times = 3, duration = 300)(run => if (run == 2) throw failure)
      assert(!result.passed && result.failure.message == "second run" && runs == 2)
      assert(System.nanoTime - start >= 300 * 1000000L)
    }
  }

  test("a test that passes every run fails; a throwable that is neither Exception nor Error fails it at once") {
    val (allPass, runs) = runFlakey(times = 2, duration = 1)(_ => ())
    // With times = 2 and no failing run, the body runs 2 + 1 = 3 times and the result is still a
    // failure.
    assert(!allPass.passed && runs == 3)
    val start = System.nanoTime
    val (odd, oddRuns) = runFlakey(times = 2, duration = 20000)(_ => throw new Odd)
    // Odd ends the test after one run, and the elapsed time stays under 10 seconds despite the
    // 20000 duration, so no hold happens.
    assert(!odd.passed && oddRuns == 1 && System.nanoTime - start < 10000 * 1000000L)
  }

  test("emailTest and preRenaissanceTest tag what they register, so a run can leave those tests out") {
    val suite = new ServiceDeskFunSuite {
      emailTest("mail", RenaissanceTag) {}
      preRenaissanceTest("old") {}
      abpTest("abp") {}
    }
    // abpTest registers its test without tags, so "abp" is missing from the tags map while still
    // listed in testNames.
    assert(suite.tags == Map("mail" -> Set(IncomingEmailTag.name, RenaissanceTag.name), "old" -> Set(PreRenaissanceTag.name)))
    assert(suite.testNames == Set("mail", "old", "abp"))
  }

  test("getAbpVersionMatcher matches a server from the agent-based-pricing version on") {
    val server = new WireMockServer(options().dynamicPort().bindAddress("127.0.0.1"))
    server.start()
    val settings = Seq("jira.host" -> "127.0.0.1", "jira.port" -> server.port.toString)
    // before records each key's earlier value or None, so the finally can clear keys that were
    // unset instead of leaving this test's values behind.
    val before = settings.map { case (key, _) => key -> Option(System.getProperty(key)) }
    settings.foreach { case (key, value) => System.setProperty(key, value) }
    // WireMock lets the most recent stub for the same pattern take precedence, so each call
    // switches the reported version: 6.2.5 must not match, 6.3 must.
    def serverAt(version: String) = server.stubFor(get(urlPathMatching(".*/applicationProperties/string/jira.version")).willReturn(ok(version)))
    try {
      val suite = new ServiceDeskFunSuite
      serverAt("6.2.5")
      assert(!suite.getAbpVersionMatcher.matches())
      serverAt("6.3")
      assert(suite.getAbpVersionMatcher.matches())
    } finally {
      before.foreach { case (key, value) => value.fold(System.clearProperty(key))(System.setProperty(key, _)) }
      server.stop()
    }
  }
}

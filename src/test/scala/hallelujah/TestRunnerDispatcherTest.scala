/*
 * Runs single tests of a fixture suite through TestRunnerDispatcher.runTest and checks the
 * TestCaseResult each one produces. The two run helpers name a test either by class and test name,
 * or by test name alone within ReporterFixture.
 */
package hallelujah

import com.atlassian.buildeng.hallelujah.api.model.{TestCaseName, TestCaseResult}
import hallelujah.test.TestRunnerDispatcher
import org.junit.runner.RunWith
import org.scalatest.FunSuite
import org.scalatest.junit.JUnitRunner

/** What a client sends back for one ScalaTest test (ScalaTestHallelujahReporter's results) and for a test it cannot run. */
@RunWith(classOf[JUnitRunner])
class TestRunnerDispatcherTest extends FunSuite {

  private def run(className: String, test: String): TestCaseResult = TestRunnerDispatcher.runTest(new TestCaseName(className, test))
  private def run(test: String): TestCaseResult = run("hallelujah.fixture.ReporterFixture", test)

  test("a suite's test passes, fails with its message, comes back canceled as an error, or ignored as passed") {
    val passes = run("passes")
    assert(passes.passed && passes.testCaseName == new TestCaseName("hallelujah.fixture.ReporterFixture", "passes"))
    val fails = run("fails")
    assert(!fails.passed && fails.failure.message == "boom" && fails.error == null)
    val cancels = run("cancels")
    // A canceled test carries no failure but an error whose type is "Test Canceled" and whose
    // message is the cancel's message, so it counts as not passed, unlike an ignored test.
    assert(!cancels.passed && cancels.failure == null && cancels.error.`type` == "Test Canceled" && cancels.error.message == "no server")
    assert(run("ignored").passed)
  }

  test("a test that reports no outcome, and a class that does not exist, come back as errors") {
    val pending = run("pending")
    assert(!pending.passed && pending.error.`type` == "Test Error - pending")
    val missing = run("no.such.Suite", "t")
    // For a missing class the result only has to carry some error; its type and message are not
    // pinned here.
    assert(!missing.passed && missing.error != null)
  }
}

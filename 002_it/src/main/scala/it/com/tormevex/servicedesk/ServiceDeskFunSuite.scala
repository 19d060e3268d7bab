package it.com.tormevex.servicedesk

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor
import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import it.com.tormevex.servicedesk.matchers.JIRAVersionMatchers
import org.scalatest.{BeforeAndAfter, FunSuite, Tag}

object ServiceDeskFunSuite extends Serializable {

  val ABPJIRAVersion = "6.2.6-SNAPSHOT"
  val IncomingEmailJIRAVersion = "6.3"

  private def jiraVersion(): String = {
    val backdoor = new ServiceDeskBackdoor(TestKitObjects.initialiseEnvironmentData)
    backdoor.applicationProperties.getString("jira.version")
  }

  /** Tells whether the server under test runs at least the expected version. */
  class JIRAVersionMatch(expectedVersion: String) {
    def matches(): Boolean = JIRAVersionMatchers.beVersionGreaterThanOrEqualTo(expectedVersion)(jiraVersion()).matches
  }
}

class ServiceDeskFunSuite extends FunSuite with BeforeAndAfter {
  type UnevaluatedFunction = () => Unit
  type TestWrapper = UnevaluatedFunction => UnevaluatedFunction

  /**
   * Registers a test of the agent-based-pricing behaviour; it runs like any other test of the suite.
   */
  def abpTest(testName: String, testTags: Tag*)(testFun: => Unit): Unit = test(testName, testTags: _*)(testFun)

  /** Registers an incoming-email test, tagged IncomingEmailTag. */
  def emailTest(testName: String, testTags: Tag*)(testFun: => Unit): Unit = test(testName, IncomingEmailTag +: testTags: _*)(testFun)

  /** Registers a test of the behaviour before the renaissance licensing, tagged PreRenaissanceTag. */
  def preRenaissanceTest(testName: String, testTags: Tag*)(testFun: => Unit): Unit = test(testName, PreRenaissanceTag +: testTags: _*)(testFun)

  /** Matches when the server under test runs at least ABPJIRAVersion. */
  def getAbpVersionMatcher: ServiceDeskFunSuite.JIRAVersionMatch = new ServiceDeskFunSuite.JIRAVersionMatch(ServiceDeskFunSuite.ABPJIRAVersion)

  /*
   * Runs a test function up to times + 1 times. As soon as a run fails, the error is printed and the test holds
   * for the given duration so it can be debugged, then the failure is rethrown.
   * If every run passes, the test fails and advises the developer to remove the call to flakey.
   */
  def flakey(testName: String, times: Int = 10, duration :Int = 3600000, tags: List[Tag] = Nil)(testFun: => Unit): Unit = {
    val wrappedTest: UnevaluatedFunction = flakeyWrapper(testName, times, duration)(runWrapper(testFun))
    test(testName,tags:_*)(wrappedTest())
  }

  /**
   * Eta-expansion keeps the by-name body unevaluated, so each call of the function reruns the
   * test.
   */
  private def runWrapper(testFun: => Unit): UnevaluatedFunction = testFun _

  private def flakeyWrapper(testName: String, times: Int = 10, duration :Int = 3600000): TestWrapper =
    testFun => {

      def printError(e: Throwable) = {

        println("This was the error:")
        println(e.getMessage)
        println(f"for the exception of type: ${e.getClass}")
        println("With this stack trace:")
        e.getStackTrace.foreach(
          line => println(line.toString)
        )
        //We will keep the tests 1 hour so we can debug.
        println("Holding for a while to debug...")
      }

      // Every outcome fails. With times = 10, the first failing run of 11 is rethrown, and passing
      // all 11 fails too.
      val oneExtraRun = times + 1

      // Returns what the run threw, or DummyException if it passed. On the last run a pass escapes
      // as intercept's own failure, which fails the test without holding.
      def tryTest(currentRun: Int) = try {
          intercept[Throwable](testFun())
        } catch {
          case e: Throwable =>
            if(currentRun == oneExtraRun) {
              println(
                s"""
              *******************************************************************
              *******************************************************************
              The test is passing - Please remove flakey from the test definition
              Test name:
               $testName
              *******************************************************************
              *******************************************************************
              """)
              throw e
            }
            else DummyException
        }

      def testWrapper() = {
        for( i <- 1 to oneExtraRun ) {
          tryTest(i) match {
              // This case must stay before the Exception case, since DummyException is itself an
              // Exception.
              case DummyException =>
              case e: Exception =>
                printError(e)
                // duration is in milliseconds.
                Thread.sleep(duration)
                throw e
              case e: AssertionError =>
                printError(e)
                Thread.sleep(duration)
                throw e
              // Other errors are rethrown at once, without printing or holding.
              case e: Throwable =>
                throw e
          }
        }
      }
      runWrapper(testWrapper())
    }
}

private case object DummyException extends Exception
case object IncomingEmailTag extends Tag("com.atlassian.servicedesk.IncomingEmailTag")

/*
 * Hooks JUnit-style WebDriver rules into a ScalaTest FunSuite so that a failing test leaves a
 * screenshot, the logged page source and debugging output. Before each test the WebDriver
 * environment is set up. withFixture then builds a JUnit description, records the test name, runs
 * the test, and on a Failed outcome passes the exception to each rule before returning that same
 * outcome.
 */
package it.com.tormevex.servicedesk

import com.atlassian.webdriver.testing.rule.{LogPageSourceRule, WebDriverScreenshotRule}
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk.util.TestDebuggingRule
import org.junit.runner.Description
import org.scalatest.{BeforeAndAfterEachTestData, Failed, FunSuiteLike, Outcome, TestData}
import org.slf4j.LoggerFactory

trait FailedTestScreenShot extends FunSuiteLike with BeforeAndAfterEachTestData {
  self: ServiceDeskWebDriverSupport =>

  override def beforeEach(testData: TestData): Unit = {
    ServiceDeskWebDriverSupport.setupWebDriverEnvironment(product)
    super.beforeEach(testData)
  }

  override def withFixture(test: NoArgTest): Outcome = {
    // Spaces in the test name become hyphens, so "creates request" is described as
    // "creates-request".
    val testDescription: Description = Description.createTestDescription(super.getClass, test.name.replace(" ", "-"))
    val testDebuggingRule: TestDebuggingRule = new TestDebuggingRule(product.getTester.getDriver, backdoor)
    val logRule = new LogPageSourceRule(product.getTester.getDriver, LoggerFactory.getLogger("FailedTestHtml"))
    // Exposes the rule's protected callbacks so they can be driven from ScalaTest
    val screenShotRule = new WebDriverScreenshotRule(product.getTester.getDriver) {
      def accessStarting(description: Description): Unit = super.starting(description)

      def accessFailed(e: Throwable, description: Description): Unit = super.failed(e, description)
    }
    // starting is called before the test body runs, ahead of any failure callback.
    screenShotRule.accessStarting(testDescription)
    TestOrderLogger.addTest(testDescription.getClassName + ": " + testDescription.getMethodName)
    val outcome: Outcome = super.withFixture(test)
    def handleFailure(failed: Failed) = {
      screenShotRule.accessFailed(failed.exception, testDescription)
      logRule.failed(failed.exception, testDescription)
      testDebuggingRule.failed(failed.exception, testDescription)
      failed
    }
    // Succeeded, Canceled and Pending outcomes are returned unchanged without touching the rules.
    outcome match {
      case failed: Failed => handleFailure(failed)
      case other => other
    }
  }
}

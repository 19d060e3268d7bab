/*
 * Mixes into a ScalaTest FunSuite to tell intermittent failures from real ones, with the mode
 * chosen by two JVM boolean system properties. In rerun mode, run executes the tests once with
 * NoopFailureReporter, which withholds failures and stores their causes in the companion object's
 * vars. If that run does not succeed, it runs them again with FlakeyTestReporter, which forwards
 * only the earlier failures and records a test that now passes as flakey. In verify mode the tests
 * are run repeatedly until one fails. Results go to FlakeyTestClient with branch, build info,
 * failure cause, preceding test, log tail and screenshot.
 */
package it.com.tormevex.servicedesk.flakeytests

import java.io.{ByteArrayOutputStream, StringWriter, _}
import java.lang.Boolean.getBoolean
import javax.imageio.ImageIO
import javax.xml.bind.DatatypeConverter

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor
import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.junit.runner.Description
import org.scalatest._
import org.scalatest.events._
import org.apache.commons.io.IOUtils

trait FlakeyTestRunner extends FunSuite with BeforeAndAfter {
  private val flakeyTestClient: FlakeyTestClient = new FlakeyTestClient()
  private val backdoor = new ServiceDeskBackdoor(TestKitObjects.initialiseEnvironmentData)

  /**
   * True only when the property is set to "true" (Boolean.getBoolean); it is read again on every
   * call, not cached.
   */
  private def rerunFlakeyTests: Boolean = getBoolean("servicedesk.flakeytest.rerun")

  private def verifyNewTests: Boolean = getBoolean("servicedesk.flakeytest.verify")

  private def bambooBuildKey: String =
    System.getProperty("bamboo.build.key")

  private def bambooBuildNumber: String =
    System.getProperty("bamboo.build.no")

  /**
   * Spawns git to read the current branch name; the streams are closed and the process destroyed
   * even if copying fails, and trim drops the trailing newline.
   */
  private def getBranch: String = {
    val writer = new StringWriter()
    val process = Runtime.getRuntime.exec("git rev-parse --abbrev-ref HEAD")
    try IOUtils.copy(process.getInputStream, writer)
    finally {
      IOUtils.closeQuietly(process.getInputStream)
      IOUtils.closeQuietly(process.getErrorStream)
      IOUtils.closeQuietly(process.getOutputStream)
      process.destroy()
    }
    writer.toString.trim()
  }

  // copies the original args, replacing only the reporter
  private def createArgs(originalArgs: Args, reporter: Reporter): Args =
    Args(
      reporter = reporter,
      stopper = originalArgs.stopper,
      filter = originalArgs.filter,
      configMap = originalArgs.configMap,
      distributor = originalArgs.distributor,
      chosenStyles = originalArgs.chosenStyles,
      runTestInNewInstance = originalArgs.runTestInNewInstance,
      distributedTestSorter = originalArgs.distributedTestSorter,
      distributedSuiteSorter = originalArgs.distributedSuiteSorter
    )

  /**
   * Verify mode takes precedence over rerun mode; with neither property set the tests run
   * unchanged with the caller's reporter.
   */
  override def run(testName: Option[String], args: Args): Status = {
    if (verifyNewTests) verifyTest(testName, args)
    else {
      if (rerunFlakeyTests) {
        //standard first run
        val outcome = super.run(testName, createArgs(args, NoopFailureReporter(args.reporter)))
        if (outcome.succeeds()) outcome
        else {
          logMessage("Re-running [%s] in case it is flakey")
          // The whole selection runs again, and the returned status is that of this second run,
          // not the first.
          super.run(testName, createArgs(args, FlakeyTestReporter(args.reporter)))
        }
      } else super.run(testName, args)
    }
  }

  // re-runs a passing test up to 20 more times, stopping at the first failure
  private def verifyTest(testName: Option[String], args: Args): Status = {
    // At the moment a failure is seen, n equals the runs made so far: if the first run passes and
    // the second fails, n is 2 and "Failed on try 2" is printed. The loop exits once n reaches 21,
    // so there are at most 21 runs.
    var n = 1
    var prior = super.run(testName, args)
    while (n <= 20 && prior.succeeds()) {
      val currentOutcome: Status = super.run(testName, args)
      prior = currentOutcome
      n = n + 1
    }
    if (!prior.succeeds())
      println(s"Failed on try ${n}")
    prior
  }

  // directory holding the webdriver artifacts of the test class
  private def getWebdriverArtifactsDir(description: Description): File = new File(new File("target/webdriverTests"), description.getClassName)

  // screenshot file of the given test
  private def getScreenShotFile(description: Description): File =
    // Spaces become dashes, so test "opens a request" in class C maps to
    // target/webdriverTests/C/opens-a-request.png.
    new File(getWebdriverArtifactsDir(description), description.getMethodName.replace(" ", "-") + ".png")

  // base64-encodes the screenshot of a failed test if it exists, otherwise None
  private def getFailedScreenShotDataUri(description: Description): Option[String] = {

    try {
      val baos = new ByteArrayOutputStream()
      val screenshotFile = getScreenShotFile(description)
      screenshotFile.exists() match {
        case true =>
          // The image is decoded and re-encoded as PNG rather than copied byte for byte; any
          // exception on the way, such as an undecodable file, turns into None through the catch.
          val bufferedImage = ImageIO.read(screenshotFile)
          ImageIO.write(bufferedImage, "png", baos)
          Some(DatatypeConverter.printBase64Binary(baos.toByteArray))
        case _ => None
      }
    } catch {
      case ex: Throwable => {
        None
      }
    }
  }

  /**
   * msg is a format string whose single %s is filled with the current test's display name, or
   * "Untitled" before any test has started.
   */
  private def logMessage(msg: String): Unit = {
    val testName = FlakeyTestRunner.currentTestDescription.map(_.getDisplayName).getOrElse("Untitled")
    println(msg.format(testName))
  }

  private def recordResult(isFlakey: Boolean): Unit = {
    FlakeyTestRunner.currentTestDescription match {
      case Some(description) => {
        // Display name of the test that started before the current one, or None for the first test
        // seen.
        val testBefore: Option[String] = FlakeyTestRunner.testBeforeDescription.map(desc => Some(desc.getDisplayName)).getOrElse(None)
        // git is spawned for every recorded result; the log tail and screenshot are only gathered
        // for flakey results.
        flakeyTestClient.recordTestResult(description.getDisplayName,
          isFlakey,
          getBranch,
          bambooBuildKey,
          bambooBuildNumber,
          FlakeyTestRunner.currentTestFailureCause,
          testBefore,  //test before
          if (isFlakey) Some(backdoor.jiraLogClient.tail(800)) else None,  //logtail
          if (isFlakey) getFailedScreenShotDataUri(description) else None)  //screenshot
      }
      case None => // not sure if this can ever happen
    }
  }

  /**
    * This reporter is used for the normal test runs. It keeps test failures from reaching the delegate reporter,
    * since we don't know yet whether the test is intermittent, and only remembers their cause for the re-run.
    */
  case class NoopFailureReporter(originalReporter: Reporter) extends Reporter {
    override def apply(event: Event): Unit = {
      event match {
        case event: TestStarting =>
          val testClass: Class[_] =
            // The suite class is loaded by name to build a JUnit Description; suiteClassName.get
            // throws NoSuchElementException if the event has none.
            event.getClass.getClassLoader.loadClass(event.suiteClassName.get)
          val description = Description.createTestDescription(testClass, event.testName)
          // The previous current test becomes the preceding test, and any cause left from an
          // earlier run of this same test is cleared.
          FlakeyTestRunner.testBeforeDescription = FlakeyTestRunner.currentTestDescription
          FlakeyTestRunner.currentTestDescription = Some(description)
          FlakeyTestRunner.currentTestFailureCause = None
          FlakeyTestRunner.firstRunFailureCauses -= ((event.suiteId, event.testName))
          logMessage("Running [%s] with flakey test runner")
          originalReporter(event)
        case event: TestSucceeded =>
          recordResult(false)
          originalReporter(event)
        case event: TestFailed =>
          // The cause's message is preferred over the throwable's own; a failure without a
          // throwable stores None. The event is not forwarded, so the caller's reporter never sees
          // a first-run failure.
          val message = event.throwable.map(throwable => Option(throwable.getCause).map(_.getMessage).getOrElse(throwable.getMessage))
          FlakeyTestRunner.currentTestFailureCause = message
          FlakeyTestRunner.firstRunFailureCauses += ((event.suiteId, event.testName) -> message)
        case event => originalReporter(event)
      }
    }
  }

  /**
   * Reporter for the re-run: it forwards events of tests that failed the first run, suppresses
   * TestStarting and TestSucceeded of tests that passed, and passes failures and all other events
   * through.
   */
  case class FlakeyTestReporter(originalReporter: Reporter) extends Reporter {
    override def apply(event: Event): Unit = event match {
      case event: TestStarting =>
        // Only tests with a stored first-run failure update the shared state and have their start
        // forwarded; the stored cause is kept so a flakey result carries the first failure's
        // message.
        FlakeyTestRunner.firstRunFailureCauses.get((event.suiteId, event.testName)).foreach { cause =>
          FlakeyTestRunner.testBeforeDescription = FlakeyTestRunner.currentTestDescription
          FlakeyTestRunner.currentTestDescription = Some(Description.createTestDescription(
            event.getClass.getClassLoader.loadClass(event.suiteClassName.get), event.testName))
          FlakeyTestRunner.currentTestFailureCause = cause
          originalReporter(event)
        }
      // Tests that passed on the first run were already reported.
      case event: TestSucceeded if !FlakeyTestRunner.firstRunFailureCauses.contains((event.suiteId, event.testName)) =>
      // Reaching here means the test failed the first run and passed now, so it is recorded as
      // flakey before being reported as passed.
      case event: TestSucceeded =>
        logMessage("Test [%s] is flakey")
        //record the result
        recordResult(true)

        originalReporter(event)
      // Forwarded for any test, including one that passed on the first run.
      case event: TestFailed =>
        logMessage("Test [%s] is legit failure")
        originalReporter(event)
      case event => originalReporter(event)
    }
  }
}

/**
 * Shared state between the two reporters and the recording methods; it lives on the companion, so
 * it is shared by every suite instance in the JVM.
 */
object FlakeyTestRunner extends Serializable {
  /**
   * Set on each tracked TestStarting to the description that was current until then.
   */
  var testBeforeDescription: Option[Description] = None
  var currentTestDescription: Option[Description] = None
  var currentTestFailureCause: Option[String] = None
  // failure causes of the tests that failed on the first run, by suite id and test name
  var firstRunFailureCauses: Map[(String, String), Option[String]] = Map()
}

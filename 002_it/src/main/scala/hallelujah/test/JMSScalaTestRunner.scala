/*
 * Runs one named method of a ScalaTest suite per call, creating the class by reflection and
 * gathering the outcome through a fresh reporter. Between calls it remembers the last data set
 * file, so a data-restoring suite skips its restore when it uses the same file as the test before
 * it. A failure or a caught error clears that memory, so the next test restores again.
 */
package hallelujah.test

import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseRunner
import com.atlassian.buildeng.hallelujah.api.model.{TestCaseName, TestCaseResult}
import com.google.common.base.Stopwatch
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.{DataSet, ServiceDeskBeforeAllDataRestore}
import org.scalatest.Args
import org.slf4j.LoggerFactory
import scala.util.control.NonFatal

case object JMSScalaTestRunner extends ClientTestCaseRunner {

  /**
   * This is null at start and is set back to null after any failed or erroring test, which forces
   * the next data-restoring test to restore.
   */
  var previousDataSetName: String = null
  var testCounter: Int = 0

  val logger = LoggerFactory.getLogger(JMSScalaTestRunner.getClass)

  override def runTest(testCaseName: TestCaseName): TestCaseResult = {
    val stopWatch = Stopwatch.createUnstarted()
    stopWatch.start()

    val clazz = Class.forName(testCaseName.className)
    val test = clazz.newInstance().asInstanceOf[ServiceDeskFunSuite]

    test match {
      case dataSet: DataSet =>
        val dataSetFileName = dataSet.dataSetFileName
        test match {
          case restore: ServiceDeskBeforeAllDataRestore =>
            // When two tests in a row use file "x", the second sets the property to "false" and
            // skips the restore.
            if (dataSetFileName.equals(previousDataSetName)) {
              System.setProperty(restore.SHOULD_RESTORE_DATA_PROPERTY, "false")
            } else {
              System.setProperty(restore.SHOULD_RESTORE_DATA_PROPERTY, "true")
            }
          case _ =>
        }
        previousDataSetName = dataSetFileName
      case _ =>
    }

    val singleTestReporter = new ScalaTestHallelujahReporter
    val testArgs = Args(singleTestReporter)

    try {
      testCounter = testCounter + 1

      test.run(Some(testCaseName.methodName), testArgs)
      val testCaseResult = singleTestReporter.buildTestResult()
      if (!testCaseResult.passed) {
        previousDataSetName = null
      }
      testCaseResult
    } catch {
      case NonFatal(e) =>
        previousDataSetName = null
        logger.error("Test error:" + testCaseName.toString, e)
        TestCaseErrorFactory.constructTestCaseError(testCaseName, e, Some(stopWatch))
    }
  }
}

/*
 * Discovers Scala and JUnit tests, writes the ignored ones to a skipped-test report, and gives the
 * rest to a JMS Hallelujah server as one suite. A flaky-test retrying listener and a slow-tests
 * listener are registered before call. The test passes only if call returns true.
 */
package hallelujah.agents

import java.io.File
import java.util.concurrent.TimeUnit

import com.atlassian.buildeng.hallelujah.jms.JMSConnectionFactory.DeliveryMode
import com.atlassian.buildeng.hallelujah.jms.JMSHallelujahServer
import com.atlassian.buildeng.hallelujah.listener.SlowTestsListener
import hallelujah.test._
import hallelujah.util.HallelujahPropertiesLoader.loadProperties
import it.com.tormevex.servicedesk.Logging
import org.apache.commons.io.FileUtils
import org.scalatest.FunSuite
import org.scalatest.Matchers._
import scala.collection.JavaConverters._

class HallelujahServer extends FunSuite with Logging {

  /**
   * Sorts by data set name in descending string order, so tests that share a data set sit next to
   * each other in the suite list. For example, data sets b, a, b become b, b, a.
   */
  def groupScalaTests(scalaTests: List[ScalaDiscoveredTest]): List[ScalaDiscoveredTest] = {
    scalaTests.sortWith {
      case (lhs: ScalaDiscoveredTest, rhs: ScalaDiscoveredTest) =>
        var lhsDataSet = lhs.dataSet.getOrElse("")
        var rhsDataSet = rhs.dataSet.getOrElse("")
        lhsDataSet.compareTo(rhsDataSet) > 0
    }
  }

  test("Start hallelujah server") {
    println("Service Desk hallelujah server starting...")

    val hallelujahProperties = loadProperties

    val (scalaIgnoredTests, scalaExecutableTests) = SDTestDiscovery.discoverScalaTests(hallelujahProperties).partition(_.ignored)
    val (junitIgnoredTests, junitExecutableTests) = SDTestDiscovery.discoverJUnitTests(hallelujahProperties).partition(_.ignored)

    JUnitSkippedTestReport.writeReport("TEST_ignored-Hallelujah.xml", "Service Desk Ignored Suite", scalaIgnoredTests ::: junitIgnoredTests)

    // JUnit tests come first, followed by the grouped Scala tests.
    val testNames = junitExecutableTests ::: groupScalaTests(scalaExecutableTests)
    val hallelujahServer = new JMSHallelujahServer.Builder()
      .setJmsConfig(JMSConfig.getConfiguration(hallelujahProperties))
      .setSuiteName("Service Desk Super Suite")
      .setSuiteTests(testNames.map(_.toHallelujahTestCaseName).asJava)
      .setTestResultFileName("TEST-Hallelujah.xml")
      .setDeliveryMode(DeliveryMode.NON_PERSISTENT)
      .setServerIdleTimeout(TimeUnit.MINUTES.toMillis(20))  // time out
      .setMessageExpiry(TimeUnit.HOURS.toMillis(27))  // messages expire after 27 hours
      .build()

    // Any existing flakyTests.txt is deleted before the listener receives it, so nothing written
    // to it before this run remains.
    val flakyTestFile = new File("flakyTests.txt")
    if (FileUtils.deleteQuietly(flakyTestFile)) {
      println("FlakyTestFile already existed on the instance, so deleted .....")
    }
    val serverListener = new FlakyTestRetryingServerListener(3, hallelujahProperties.trackFlakyTest, flakyTestFile)
    hallelujahServer.registerListeners(
      serverListener,
      new SlowTestsListener(20)
    )
    // The test fails unless call returns true.
    hallelujahServer.call() should equal(true)

    println("Service Desk hallelujah server finished.")
  }
}

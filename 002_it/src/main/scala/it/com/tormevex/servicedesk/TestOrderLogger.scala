/*
 * Prints banners to standard output that mark where each test starts and ends, numbered by a
 * shared run counter. It also sends messages to the server's error log through a backdoor and
 * keeps a list of test names. printTestStartup raises the counter and printTestEnded only reads
 * it, so each end banner repeats the number of the latest start.
 */
package it.com.tormevex.servicedesk

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicLong

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor
import it.com.tormevex.servicedesk.fixtures.TestKitObjects

object TestOrderLogger {

  /**
   * Built once, when the object is first used, from the environment data that the test kit sets
   * up.
   */
  val backdoor = new ServiceDeskBackdoor(TestKitObjects.initialiseEnvironmentData)
  val dateFormat = new SimpleDateFormat("HH:mm:ss,SSS")
  /**
   * Starts at 0 so that the first start banner reads "Execution number 1".
   */
  val testCounter = new AtomicLong(0)

  def printTestStartup(testClassName: String, testName: String): Unit = {

    val testCount = testCounter.incrementAndGet()
    val msg =
      s"""
            ::::::::::::::::::::::::::::::::::::::::::::::::::::
            :
            :
            :
            :
            :
            :
            :
            :
            :
            :
            :   Execution number $testCount
            :   $now Test starting $testClassName ($testName)
            :
            :
            :
            :
            :
            :
         """.stripMargin

    println(msg)
  }

  def printTestEnded(testClassName: String, testName: String, status:String, durationInSeconds: Double): Unit = {

    // Reads without incrementing, so the end banner pairs with the start banner that came just
    // before it.
    val testCount = testCounter.get()

    val msg =
      s"""
            :
            :
            :
            :
            :
            :
            :  Execution number $testCount
            :  $now Test ended $testClassName ($testName) $status Duration: ${durationInSeconds}s
            :
            :
            :
            :
            :
            :
            ::::::::::::::::::::::::::::::::::::::::::::::::::::
    """.stripMargin

    println(msg)
  }

  private def now = dateFormat.format(new Date())

  def logOnJira(message: String): Unit = {
    try {
      backdoor.getTestkit.logControl().error(message);
    } catch {
      // Any exception is swallowed, so a failed log call never fails the test that made it.
      case e:Exception => //do nothing
    }
  }

  private var tests = List[String]()

  def addTest(testName: String): Unit = {
    // Appends at the end, so names keep the order in which they were added and duplicates are
    // kept.
    tests ++= List(testName)
  }

  def getTests: List[String] = tests

}

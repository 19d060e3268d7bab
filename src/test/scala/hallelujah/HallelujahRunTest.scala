/*
 * Runs the hallelujah server and a client end to end over an in-JVM ActiveMQ broker and checks the
 * JUnit XML reports they write. Settings reach both programs through a system property and a
 * temporary properties file served by a custom class loader; each program runs as a ScalaTest
 * suite on its own thread. The finally block stops the broker and removes the property and the
 * file whether the asserts pass or not.
 */
package hallelujah

import java.io.{File, FileWriter}

import hallelujah.agents.{HallelujahClient, HallelujahServer}
import hallelujah.test.ScalaTestHallelujahReporter
import org.apache.activemq.broker.BrokerService
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{Args, FunSuite, Suite}

import scala.xml.XML

object HallelujahRunTest {
  /** JMSConfig keeps the broker URL it reads first in this JVM, so every test that reaches JMSConfig sets this one. */
  val BrokerUrl = "vm://hallelujah-unit?create=false"
}

/** The hallelujah server and a client, as their programs start, over an embedded broker on tests in hallelujah.fixture.run. */
@RunWith(classOf[JUnitRunner])
class HallelujahRunTest extends FunSuite {

  test("the server queues the discovered tests, a client runs them, and the reports hold one result for each") {
    val broker = new BrokerService
    broker.setBrokerName("hallelujah-unit")
    broker.setPersistent(false)
    broker.setUseJmx(false)
    broker.start()
    System.setProperty("hallelujah.brokerUrl", HallelujahRunTest.BrokerUrl)
    val settings = File.createTempFile("hallelujah", ".properties")
    val out = new FileWriter(settings)
    out.write("hallelujah.queueId=unit\nhallelujah.packagesToTest=hallelujah.fixture.run\nhallelujah.trackFlakyTest=false\n")
    out.close()
    // The programs read hallelujah.properties through the context class loader first.
    val loader = new ClassLoader(getClass.getClassLoader) {
      // Only hallelujah.properties is redirected to the temporary file; every other resource
      // resolves through the parent loader.
      override def getResource(name: String) =
        if (name == "hallelujah.properties") settings.toURI.toURL else super.getResource(name)
    }
    def start(program: Suite) = {
      val reporter = ScalaTestHallelujahReporter()
      // Each program runs on its own thread with the redirecting loader as its context class
      // loader, so both read the temporary settings.
      val thread = new Thread(() => { program.run(None, Args(reporter)); () })
      thread.setContextClassLoader(loader)
      thread.start()
      (thread, reporter)
    }
    val report = new File("TEST-Hallelujah.xml")
    val ignoredReport = new File("TEST_ignored-Hallelujah.xml")
    // Old reports are deleted first, so the asserts below read only what this run writes.
    Seq(report, ignoredReport).foreach(_.delete())
    try {
      val (server, serverOutcome) = start(new HallelujahServer)
      val (client, clientOutcome) = start(new HallelujahClient)
      // The joins time out instead of hanging: up to 60 s for the server, then up to 20 s more for
      // the client; the next assert fails if either thread is still alive.
      server.join(60000)
      client.join(20000)
      assert(!server.isAlive && !client.isAlive, "the server and the client end within a minute")
      assert(serverOutcome.buildTestResult().passed && clientOutcome.buildTestResult().passed)

      val suite = XML.loadFile(report)
      val results = (suite \ "testcase").map(t => (t \@ "classname", t \@ "name", (t \ "failure").nonEmpty))
      assert(results.size == 3 && results.toSet == Set(
        ("hallelujah.fixture.run.JUnitCase", "passes", false),
        ("hallelujah.fixture.run.JUnitCase", "fails", true),
        ("hallelujah.fixture.run.ScalaCase", "passes", false)))
      assert((suite \@ "failures") == "1" && (suite \@ "errors") == "0")
      // With exactly one failure element, the attribute read returns that failure's message.
      assert(((suite \ "testcase" \ "failure") \@ "message") == "fails every time")

      val ignored = (XML.loadFile(ignoredReport) \ "testcase").map(t => (t \@ "classname", t \@ "name")).toSet
      assert(ignored == Set(("hallelujah.fixture.run.JUnitCase", "skipped"), ("hallelujah.fixture.run.ScalaCase", "skipped")))
    } finally {
      broker.stop()
      System.clearProperty("hallelujah.brokerUrl")
      settings.delete()
    }
  }
}

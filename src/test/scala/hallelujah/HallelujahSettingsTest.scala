/*
 * Checks how hallelujah.properties text becomes HallelujahProperties and how a queue id shapes the
 * JMS configuration. The load helper writes the text to a temporary file and points the thread's
 * context class loader at it for that one resource name. It then calls the loader, puts the old
 * loader back and deletes the file, so each test sees only its own text.
 */
package hallelujah

import java.io.{File, FileWriter}

import hallelujah.test.JMSConfig
import hallelujah.util.{HallelujahProperties, HallelujahPropertiesLoader}
import org.junit.runner.RunWith
import org.scalatest.FunSuite
import org.scalatest.junit.JUnitRunner

/** hallelujah.properties as HallelujahPropertiesLoader finds it (through the context class loader), and the JMS settings of a run. */
@RunWith(classOf[JUnitRunner])
class HallelujahSettingsTest extends FunSuite {

  private def load(text: String): HallelujahProperties = {
    val file = File.createTempFile("hallelujah", ".properties")
    val out = new FileWriter(file)
    out.write(text)
    out.close()
    val thread = Thread.currentThread
    val previous = thread.getContextClassLoader
    // The anonymous loader answers only "hallelujah.properties" with the temp file's URL and
    // delegates every other name to its parent, so classes and other resources still resolve as
    // before.
    thread.setContextClassLoader(new ClassLoader(previous) {
      override def getResource(name: String) = if (name == "hallelujah.properties") file.toURI.toURL else super.getResource(name)
    })
    // The finally restores the previous loader and removes the file even when loading throws, as
    // it does for a trackFlakyTest that is not a boolean.
    try HallelujahPropertiesLoader.loadProperties finally {
      thread.setContextClassLoader(previous)
      file.delete()
    }
  }

  test("reads the settings; lists split on commas, trimmed, blanks dropped") {
    val loaded = load("hallelujah.queueId=q1\nhallelujah.tagsToInclude= a, ,b \nhallelujah.tagsToExclude=c\n" +
      "hallelujah.packagesToTest=p.one,p.two\nhallelujah.trackFlakyTest=TRUE\n")
    // Worked example: " a, ,b " splits into " a", " ", "b ", which trim to "a", "" and "b". The
    // blank is dropped, leaving Set("a", "b"), and "TRUE" reads as true.
    assert(loaded == HallelujahProperties("q1", Set("a", "b"), Set("c"), Set("p.one", "p.two"), trackFlakyTest = true))
  }

  test("missing settings take the defaults; a trackFlakyTest that is no boolean fails the load") {
    assert(load("") == HallelujahProperties("sdTests", Set.empty, Set.empty, Set.empty, trackFlakyTest = false))
    intercept[IllegalArgumentException](load("hallelujah.trackFlakyTest=yes"))
  }

  test("a queueId prefixes the run's queues and runner id, so runs share a broker; the broker stays") {
    // The broker URL is taken from a system property, set here to the one HallelujahRunTest uses,
    // so the three configurations share it.
    System.setProperty("hallelujah.brokerUrl", HallelujahRunTest.BrokerUrl)
    def config(queueId: String) = JMSConfig.getConfiguration(HallelujahProperties(queueId, Set.empty, Set.empty, Set.empty, trackFlakyTest = false))
    val (plain, blank, run) = (config(""), config(" "), config("q1"))
    // A queue id of a single space yields the same configuration as an empty one, so whitespace
    // alone adds no prefix.
    assert(blank.toString == plain.toString)
    assert((run.getBrokerUrl, run.getTestNameQueue, run.getTestResultQueue, run.getId) ==
      ((plain.getBrokerUrl, "q1-" + plain.getTestNameQueue, "q1-" + plain.getTestResultQueue, "q1-" + plain.getId)))
  }
}

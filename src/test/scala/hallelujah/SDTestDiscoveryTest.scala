/*
 * Runs test discovery over the fixture package and compares what it finds with the expected tests,
 * and checks how the server orders Scala tests. Discovery is confined to that package through
 * packagesToTest. The scalaTests helper reduces each found Scala test to its class name without
 * the package prefix, its name, its ignored flag and its data set. Results are collected into
 * sets, so the order of discovery does not matter for these checks.
 */
package hallelujah

import hallelujah.agents.HallelujahServer
import hallelujah.test.{JUnitDiscoveredDiscoveredTest, SDTestDiscovery, ScalaDiscoveredTest}
import hallelujah.util.HallelujahProperties
import org.junit.runner.RunWith
import org.scalatest.FunSuite
import org.scalatest.junit.JUnitRunner

/** Which tests the hallelujah server queues and which it reports ignored, over the fixtures in hallelujah.fixture.discovery. */
@RunWith(classOf[JUnitRunner])
class SDTestDiscoveryTest extends FunSuite {

  private val pkg = "hallelujah.fixture.discovery"
  /**
   * Only the include and exclude tag sets vary between tests; the queue id, package and
   * trackFlakyTest stay fixed.
   */
  private def properties(include: Set[String], exclude: Set[String]) = HallelujahProperties("q", include, exclude, Set(pkg), trackFlakyTest = false)
  private def scalaTests(include: Set[String], exclude: Set[String]) =
    SDTestDiscovery.discoverScalaTests(properties(include, exclude)).map(t => (t.className.stripPrefix(pkg + "."), t.testName, t.ignored, t.dataSet)).toSet

  test("JUnit: @Ignore on a method or on its class marks the test ignored; abstract classes give no tests") {
    // Whole discovered values are compared here, so the nested fixture class appears under its
    // binary name joined with $.
    val found = SDTestDiscovery.discoverJUnitTests(properties(Set.empty, Set.empty)).toSet
    val fixture = pkg + ".JUnitFixture"
    assert(found == Set(
      JUnitDiscoveredDiscoveredTest(fixture, "runs", ignored = false),
      JUnitDiscoveredDiscoveredTest(fixture, "skipped", ignored = true),
      JUnitDiscoveredDiscoveredTest(fixture + "$IgnoredFixture", "inIgnoredClass", ignored = true)))
  }

  test("ScalaTest: every test but the excluded tags; ignored tests and suites are flagged; a suite's data set is kept") {
    // With no included tags, every expected test is kept except those tagged Flaky, giving five
    // tests across three fixture suites; only DataSetFixture carries a data set.
    assert(scalaTests(Set.empty, Set("Flaky")) == Set(
      ("TaggedFixture", "plain", false, None),
      ("TaggedFixture", "slow", false, None),
      ("TaggedFixture", "ignored", true, None),
      ("IgnoredSuiteFixture", "in ignored suite", true, None),
      ("DataSetFixture", "on data set", false, Some("b.zip"))))
  }

  test("ScalaTest: with included tags only the tests having one of them and none of the excluded") {
    assert(scalaTests(Set("Slow"), Set("Flaky")) == Set(("TaggedFixture", "slow", false, None)))
  }

  test("the server orders Scala tests by data set, descending, tests without one last, otherwise as found") {
    def t(name: String, dataSet: Option[String]) = ScalaDiscoveredTest("C", name, Set.empty, dataSet, ignored = false)
    // Worked example: inputs 1 to 5 with data sets None, a, b, a, None come out as 3 (b) first,
    // then 2 and 4 (a) in input order, then 1 and 5 with none, also in input order.
    val grouped = new HallelujahServer().groupScalaTests(List(t("1", None), t("2", Some("a")), t("3", Some("b")), t("4", Some("a")), t("5", None)))
    assert(grouped.map(_.testName) == List("3", "2", "4", "1", "5"))
  }
}

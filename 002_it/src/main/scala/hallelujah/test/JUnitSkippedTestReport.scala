package hallelujah.test

/**
 * Writes the tests that are not run (ignored) as a JUnit XML report: one skipped testcase per test.
 */
object JUnitSkippedTestReport {

  def writeReport(fileName: String, suiteName: String, tests: List[DiscoveredTest]): Unit = {
    val report =
      <testsuite name={suiteName} tests={tests.size.toString} failures="0" errors="0" skipped={tests.size.toString} time="0">
        {tests.map(test => <testcase classname={test.className} name={test.testName} time="0"><skipped/></testcase>)}
      </testsuite>
    scala.xml.XML.save(fileName, report, "UTF-8", xmlDecl = true)
  }
}

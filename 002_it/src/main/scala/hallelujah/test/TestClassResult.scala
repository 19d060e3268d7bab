/*
 * Package-private value pairing an optional dataset filename with a DiscoveredTests
 * execute/ignored split.
 */
package hallelujah.test

private case class TestClassResult(datasetFilename: Option[String], discoveredTests: DiscoveredTests)

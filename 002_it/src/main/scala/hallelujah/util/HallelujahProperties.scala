/*
 * Settings parsed by HallelujahPropertiesLoader: queue id, tag filters, packages, flaky tracking.
 */
package hallelujah.util

case class HallelujahProperties(queueId: String, tagsToInclude: Set[String], tagsToExclude: Set[String],
  packagesToTest: Set[String], trackFlakyTest: Boolean)

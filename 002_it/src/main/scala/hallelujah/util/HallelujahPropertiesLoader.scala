/*
 * Reads hallelujah.properties from the classpath into a HallelujahProperties. The queue id and the
 * flaky-test flag are single values, and the tag and package lists are comma-separated sets.
 * Missing keys fall back to defaults: "sdTests", empty sets and false.
 */
package hallelujah.util

import java.io.InputStream
import java.util.Properties

import com.atlassian.core.util.ClassLoaderUtils
import com.google.common.base.Splitter
import org.apache.commons.io.IOUtils

import scala.collection.JavaConverters._

object HallelujahPropertiesLoader {

  private val HALLELUJAH_QUEUE_ID_PROPERTY: String = "hallelujah.queueId"
  private val HALLELUJAH_TAGS_TO_INCLUDE_PROPERTY: String = "hallelujah.tagsToInclude"
  private val HALLELUJAH_TAGS_TO_EXCLUDE_PROPERTY: String = "hallelujah.tagsToExclude"
  private val HALLELUJAH_PACKAGES_TO_TEST_PROPERTY: String = "hallelujah.packagesToTest"
  private val HALLELUJAH_TRACK_FLAKY_TEST: String = "hallelujah.trackFlakyTest"

  private val HALLELUJAH_CONFIGURATION_FILE: String = "hallelujah.properties"

  /**
   * The resource is looked up through this object's class loader; if it cannot be found, the
   * stream is null and Properties.load fails.
   */
  def loadProperties: HallelujahProperties = {
    val propStream: InputStream = ClassLoaderUtils.getResourceAsStream(HALLELUJAH_CONFIGURATION_FILE,
      HallelujahPropertiesLoader.getClass)
    val properties = new Properties()
    try {
      properties.load(propStream)
      parseProperties(properties)
    } finally {
      // This runs whether loading and parsing succeed or throw; closeQuietly accepts null and
      // swallows errors on close.
      IOUtils.closeQuietly(propStream)
    }
  }

  private def parseCommaSeperatedProperty(commaSeperatedTags: String) = {
    // Each part is trimmed before empty parts are dropped, so " a, ,b," gives a and b, and an
    // empty property gives nothing.
    Splitter.on(',')
      .omitEmptyStrings()
      .trimResults()
      .split(commaSeperatedTags)
      .asScala
  }

  private def parseProperties(properties: Properties) = {
    val hallelujahQueueId = properties.getProperty(HALLELUJAH_QUEUE_ID_PROPERTY, "sdTests")
    val tagsToInclude = parseCommaSeperatedProperty(properties.getProperty(HALLELUJAH_TAGS_TO_INCLUDE_PROPERTY, "")).toSet
    val tagsToExclude = parseCommaSeperatedProperty(properties.getProperty(HALLELUJAH_TAGS_TO_EXCLUDE_PROPERTY, "")).toSet
    val packagesToTest = parseCommaSeperatedProperty(properties.getProperty(HALLELUJAH_PACKAGES_TO_TEST_PROPERTY, ""))
      .toSet
    // toBoolean accepts only "true" or "false" in any case; a value such as "yes" throws
    // IllegalArgumentException.
    val trackFlakyTest = properties.getProperty(HALLELUJAH_TRACK_FLAKY_TEST, "false").toBoolean

    new HallelujahProperties(hallelujahQueueId, tagsToInclude, tagsToExclude, packagesToTest, trackFlakyTest)
  }
}

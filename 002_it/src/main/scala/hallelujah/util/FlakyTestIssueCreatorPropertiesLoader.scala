/*
 * Reads issuecreator_config.json from the classpath and parses it with spray-json into the issue
 * creator's settings.
 */
package hallelujah.util

import java.io.InputStream

import com.atlassian.core.util.ClassLoaderUtils
import spray.json._

import scala.io.Source

/**
  * Load FlakyTestIssueCreatorProperties from config file
  */
object FlakyTestIssueCreatorPropertiesLoader {

  private val ISSUE_CREATOR_CONFIGURATION_FILE = "issuecreator_config.json"

  def loadProperties: FlakyTestIssueCreatorProperties = {
    val propStream: InputStream = ClassLoaderUtils.getResourceAsStream(ISSUE_CREATOR_CONFIGURATION_FILE, this.getClass)
    val source = Source.fromInputStream(propStream)
    // convertTo needs an implicit JSON reader for the properties type in scope; finally closes the
    // stream even when parsing throws.
    try JsonParser(source.mkString).convertTo[FlakyTestIssueCreatorProperties]
    finally source.close()
  }
}

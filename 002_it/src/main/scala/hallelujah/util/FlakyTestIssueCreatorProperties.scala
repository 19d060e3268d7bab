/*
 * Holds the settings for filing flaky-test issues, with the spray-json format that reads and
 * writes them.
 */
package hallelujah.util

import scala.beans.BeanProperty

import spray.json.DefaultJsonProtocol._
import spray.json.RootJsonFormat

/**
 * Where and how flaky-test issues are filed; read from issuecreator_config.json by FlakyTestIssueCreatorPropertiesLoader.
 */
case class FlakyTestIssueCreatorProperties(jiraServerUrl: String, jiraUserName: String, jiraPassword: String,
  projectKey: String, issueTypeId: Long, flakyTestLabels: List[String], flakyIssuePriorityId: Long,
  flakyCountFieldId: String, endStatusName: String, backToStartStatusTransitionId: Int, @BeanProperty runnerIdParsingPattern: String,
  @BeanProperty bambooBuildUrl: String)

object FlakyTestIssueCreatorProperties {
  /**
   * Maps each of the twelve constructor parameters to a JSON field of the same name; none is an
   * Option, so reading fails on any missing field.
   */
  implicit val format: RootJsonFormat[FlakyTestIssueCreatorProperties] = jsonFormat12(FlakyTestIssueCreatorProperties.apply)
}

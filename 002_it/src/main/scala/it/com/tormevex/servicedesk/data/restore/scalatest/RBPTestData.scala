/*
 * Names the archive file and Jira 7.0 version that DataSet works with, and gives fixed names for
 * the users, custom field, projects and request types held in that archive, so tests use these
 * constants instead of raw ids. Each request type is an inner object of the service desk it
 * belongs to.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

trait RBPTestData extends DataSet {

  override def dataSetFileName: String = "sd-rbp-jira7.zip"

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(7, 0)

  val JIRA_ADMIN = "jiraad"
  val POWER_ADMIN = "powerad"
  val PROJECT_ADMIN = "projectad"
  val AGENT = "agent"
  val CUSTOMER = "customer"
  val EXTERNAL_CUSTOMER = "extcustomer"
  /**
   * Id of the feedback custom field in this archive.
   */
  val FEEDBACK_CUSTOM_FIELD = "customfield_11340"

  /**
   * The portal id and project id are separate numbers: portal 15 maps to project 11041.
   */
  object SIMPLE_DESK extends ServiceDesk(
    portalId = 15,
    projectId = 11041,
    key = "SD",
    name = "Simple Desk"
  ) {

    object IT_HELP extends RequestType(
      requestTypeId = 62,
      issueTypeId = 13,
      name = "Get IT help"
    )

    object REQUEST_ACCOUNT extends RequestType(
      requestTypeId = 63,
      issueTypeId = 17,
      name = "Request a new account"
    )

  }

  object PRIVATE_DESK extends ServiceDesk(
    portalId = 17,
    projectId = 11140,
    key = "PRIV",
    name = "private"
  )

  /**
   * Only the project id is set here; the key and name are empty.
   */
  object JIRA_DESK extends JiraProject(
    projectId = 1,
    key = "",
    name = ""
  )

  case class ServiceDesk(portalId: Int, projectId: Long, key: String, name: String) extends TestProject

  case class JiraProject(projectId: Long, key: String, name: String) extends TestProject

  /**
   * Sealed, so ServiceDesk and JiraProject are its only subtypes, and code can read projectId, key
   * and name from either.
   */
  sealed trait TestProject {
    def projectId: Long

    def key: String

    def name: String
  }

  case class RequestType(requestTypeId: Int, issueTypeId: Int, name: String)

}

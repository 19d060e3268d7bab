/*
 * Supplies names, JQL filters and column lists of the default service desk queues for tests to
 * compare against. Each filter comes in a plain form and in a form that takes a project key and
 * prefixes a project clause. Every member is a def, so each call rebuilds its value, and
 * defaultKudosQueueColumns queries the backdoor again on each call.
 */
package it.com.tormevex.servicedesk.data.constants

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor

import scala.collection.JavaConverters._

trait QueuesConstants {

  //Default Queues
  final def Q1Name = "My open tickets"
  final def Q2Name = "SLA at risk"
  final def Q3Name = "SLA breached"
  final def Q4Name = "Due soon"
  final def Q8Name = "All open"
  final def Q9Name = "New issues"
  final def Q10Name = "Assigned to me"
  final def Q11Name = "Waiting on customer"
  final def Q12Name = "Recently resolved"

  //Default Queues JQLS for Existing Project
  final def Q1JqlForExistingProject = "assignee = currentUser() AND resolution = Unresolved"
  final def Q2Jql = "resolution = Unresolved AND \"Time to resolution\" < 30m AND \"Time to resolution\" != breached()"
  final def Q3Jql = "resolution = Unresolved AND \"Time to resolution\" = breached()"
  final def Q4Jql = "resolution = Unresolved AND due <= 2d"
  final def Q8Jql = "resolution = Unresolved ORDER BY \"Time to resolution\" ASC"
  final def Q9Jql = "status = \"Waiting for Triage\" AND resolution = Unresolved ORDER BY \"Time to resolution\" ASC"
  final def Q10Jql = "assignee = currentUser() AND resolution = Unresolved AND status != \"Waiting for Triage\" ORDER BY \"Time to resolution\" ASC"
  final def Q11Jql = "status = \"Waiting for customer\" AND resolution = Unresolved ORDER BY \"Time to resolution\" ASC"
  final def Q12Jql = "resolved >= -1w ORDER BY resolved DESC"

  //Default Queues JQLS for a Custom Project
  final def Q1CJqlForExistingProject(currentProjectKey: String) = s"project = $currentProjectKey AND assignee = currentUser() AND resolution = Unresolved"
  /**
   * ${'"'} puts a literal double quote into the interpolated string without a backslash escape.
   * For key ABC this yields: project = ABC AND resolution = Unresolved AND "Time to resolution" <
   * 30m AND "Time to resolution" != breached().
   */
  final def Q2CJql(currentProjectKey: String) = s"project = $currentProjectKey AND resolution = Unresolved AND ${'"'}Time to resolution${'"'} < 30m AND ${'"'}Time to resolution${'"'} != breached()"
  final def Q3CJql(currentProjectKey: String) = s"project = $currentProjectKey AND resolution = Unresolved AND ${'"'}Time to resolution${'"'} = breached()"
  final def Q4CJql(currentProjectKey: String) = s"project = $currentProjectKey AND resolution = Unresolved AND due <= 2d"
  final def Q8CJql(currentProjectKey: String) = s"project = $currentProjectKey AND resolution = Unresolved ORDER BY ${'"'}Time to resolution${'"'} ASC"
  final def Q9CJql(currentProjectKey: String) = s"project = $currentProjectKey AND status = ${'"'}Waiting for Triage${'"'} AND resolution = Unresolved ORDER BY ${'"'}Time to resolution${'"'} ASC"
  final def Q10CJql(currentProjectKey: String) = s"project = $currentProjectKey AND assignee = currentUser() AND resolution = Unresolved AND status != ${'"'}Waiting for Triage${'"'} ORDER BY ${'"'}Time to resolution${'"'} ASC"
  final def Q11CJql(currentProjectKey: String) =  s"project = $currentProjectKey AND status = ${'"'}Waiting for customer${'"'} AND resolution = Unresolved ORDER BY ${'"'}Time to resolution${'"'} ASC"
  final def Q12CJql(currentProjectKey: String) =  s"project = $currentProjectKey AND resolved >= -1w ORDER BY resolved DESC"
  /**
   * Only the project clause with no further conditions, so key ABC gives project = ABC.
   */
  final def emptyCompleteQuery(currentProjectKey: String) = s"""project = $currentProjectKey"""

  /**
   * Puts the id of the custom field named Time to resolution first, ahead of seven built-in field
   * ids, so the result always has eight entries.
   */
  final def defaultKudosQueueColumns(backdoor: ServiceDeskBackdoor): List[String] = {
    // find keeps the first field whose name matches exactly. If no field matches, .get throws
    // NoSuchElementException and the calling test fails.
    val timeToResolutionFieldId: String = backdoor.customFields().getCustomFields.asScala.find(_.name == "Time to resolution").map(_.id).get

    List (
      timeToResolutionFieldId,
      "issuetype",
      "issuekey",
      "status",
      "summary",
      "created",
      "reporter",
      "duedate"
    )
  }

  /**
   * Needs no backdoor lookup, since every entry is a built-in field id.
   */
  final def defaultQueueColumns: List[String] = List("issuekey", "summary", "created", "updated", "duedate")

}

// Product test framework (own code): the service desk administration calls (enable and disable a service desk, edit a project key,
// read project roles and a project's permission scheme, read and fix a project's permission misconfiguration).
package com.atlassian.servicedesk.webtest.client

import com.atlassian.servicedesk.webtest.json.models.{PermissionEntity, PermissionSchemeEntity, ProjectMisConfiguredError, ProjectRoleEntity}
import it.com.tormevex.servicedesk.client.AdminClient
import spray.json._

/**
 * MisconfigurationClient is mixed in so the last two methods can reuse its get and fix calls.
 */
trait ServiceDeskAdminClient extends AdminClient with MisconfigurationClient {

  /**
   * Ids may arrive as JSON strings or as numbers. A string gives its bare content; anything else
   * gives its JSON text. For example, both JsString("10002") and JsNumber(10002) give "10002".
   */
  private def idOf(value: JsValue): String = value match {
    case JsString(s) => s
    case other => other.toString
  }

  /**
   * Fetches every role and keeps the first whose "name" equals name exactly. A non-array answer,
   * or no match, gives None.
   */
  def getProjectRole(name: String): Option[ProjectRoleEntity] =
    rest.getJSON("rest/api/2/role") match {
      case JsArray(roles) => roles.map(_.asJsObject.fields).collectFirst {
        case role if role.get("name").contains(JsString(name)) => ProjectRoleEntity(idOf(role("id")), name)
      }
      case _ => None
    }

  def getProjectPermissionScheme(projectKey: String): PermissionSchemeEntity = {
    // expand=permissions makes the scheme's grants come back inline in one call.
    val scheme = rest.getJSON(s"rest/api/2/project/$projectKey/permissionscheme?expand=permissions").asJsObject.fields
    // A missing or non-array "permissions" value gives an empty grant list rather than a failure.
    val grants = scheme.get("permissions").collect { case JsArray(ps) => ps.toList }.getOrElse(Nil).map { grant =>
      val fields = grant.asJsObject.fields
      val holder = fields.get("holder").map(_.asJsObject.fields).getOrElse(Map.empty[String, JsValue])
      // Only a holder whose type is projectRole yields a role, taken from its parameter. Any other
      // holder type, or no holder at all, gives None.
      val role = if (holder.get("type").contains(JsString("projectRole"))) holder.get("parameter").map(idOf) else None
      PermissionEntity(idOf(fields("permission")), role)
    }
    PermissionSchemeEntity(idOf(scheme("id")), grants)
  }

  def getProjectMisConfiguredError(projectKey: String): List[ProjectMisConfiguredError] =
    // Without a warning the list is empty. Otherwise there is one entry per error, and each entry
    // repeats the warning's severity.
    getMisconfigurationErrors(projectKey).toList.flatMap(warning => warning.errors.map(error => ProjectMisConfiguredError(warning.severity, error.message)))

  def restoreProjectMisConfiguredError(projectKey: String): Unit = fixMisconfigurationErrors(projectKey)
}

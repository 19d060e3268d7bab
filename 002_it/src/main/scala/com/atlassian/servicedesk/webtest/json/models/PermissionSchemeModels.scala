// Product test framework (own code): a project role, a project's permission scheme with its grants, and a misconfiguration error of a project.
package com.atlassian.servicedesk.webtest.json.models

/** One grant of a scheme: the permission key, and the id of the project role it is given to, if it is given to a role. */
case class PermissionEntity(typeId: String, role: Option[String])

case class PermissionSchemeEntity(id: String, entities: List[PermissionEntity])

case class ProjectRoleEntity(id: String, name: String)

case class ProjectMisConfiguredError(severity: String, errorMessage: String)

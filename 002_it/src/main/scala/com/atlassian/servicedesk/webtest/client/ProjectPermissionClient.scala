// Product test framework (own code): project permission calls (give a user the browse permission in a project's scheme).
package com.atlassian.servicedesk.webtest.client

import com.atlassian.jira.permission.ProjectPermissions
import it.com.tormevex.servicedesk.fixtures.TestKitObjects

trait ProjectPermissionClient {
  self: TestKitObjects =>

  def giveUserBrowseProjectPermission(projectKey: String, userName: String): Unit = {
    val schemeId = backdoor.project.getSchemes(projectKey).permissionScheme.id
    backdoor.permissionSchemes.addUserPermission(schemeId, ProjectPermissions.BROWSE_PROJECTS, userName)
  }
}

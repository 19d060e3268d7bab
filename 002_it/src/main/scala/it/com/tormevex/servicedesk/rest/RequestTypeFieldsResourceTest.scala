/*
 * Value holding a scheme id, permission key and role id, compared by field.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.jira.security.plugin.ProjectPermissionKey

case class PermissionRemoved(schemeId: Long, permissionKey: ProjectPermissionKey, roleId: Long)

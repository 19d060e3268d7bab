/*
 * Integration test checking that a comment posted with role-restricted visibility is stored with
 * an internal flag. It sets up a new group and user, grants them product access and permissions in
 * project ONE_KEY, and posts the comment over REST as that user. It then reads the comment's
 * "sd.public.comment" property through a backdoor client.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.jira.testkit.client.restclient.{Comment, Response, Visibility}
import it.com.tormevex.servicedesk.backdoor.PropertyBackdoorClient
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher, ServiceDeskWithMailSupportDataRestore}

import scala.collection.JavaConverters._

class CommentPropertiesTest extends ServiceDeskFunSuite with ServiceDeskWithMailSupportDataRestore with RestSupport with ABPLicenseEnabledData with ServiceDeskTestMatcher with ServiceDeskTestUtil {

  /**
   * Used only at the end, to read the stored property of the new comment.
   */
  val propertyClient = new PropertyBackdoorClient(environmentData)
  private val ODLAWS_GROUP: String = "odlaws"
  private val ODLAW_USER: String = "odlaw"
  /**
   * Passed as the global permission only when application roles are disabled.
   */
  private val USE: Int = 1

  abpTest("Comments set by Odlaw is not public") {
    val permSchemeId = getPermissionSchemeId(ONE_KEY)

    backdoor.usersAndGroups.addGroup(ODLAWS_GROUP)
    // Product access is granted through whichever mechanism the instance has enabled: the
    // application role, or the global permission.
    if (backdoor.applicationRoles2().isEnabled()) {
      backdoor.applicationRoles2().putRole("jira-software", ODLAWS_GROUP)
    } else {
      backdoor.permissions.addGlobalPermission(USE, ODLAWS_GROUP)
    }

    // Let odlaws create and comment on issues
    import com.atlassian.jira.permission.ProjectPermissions
    backdoor.permissionSchemes().addGroupPermission(permSchemeId, ProjectPermissions.CREATE_ISSUES, ODLAWS_GROUP)
    backdoor.permissionSchemes().addGroupPermission(permSchemeId, ProjectPermissions.ADD_COMMENTS, ODLAWS_GROUP)
    backdoor.permissionSchemes().addGroupPermission(permSchemeId, ProjectPermissions.BROWSE_PROJECTS, ODLAWS_GROUP)
    // This is the same "Users" role that the comment's visibility names later.
    backdoor.projectRole().addActors(ONE_KEY, "Users", Array[String](ODLAWS_GROUP), Array[String]())

    backdoor.usersAndGroups.addUser(ODLAW_USER)
    backdoor.usersAndGroups.addUserToGroup(ODLAW_USER, ODLAWS_GROUP)

    // After this, the user's access in the test comes through the odlaws grants above rather than
    // through jira-users.
    backdoor.usersAndGroups.removeUserFromGroup(ODLAW_USER,"jira-users")

    // The issue is created through the backdoor, so only the comment is posted as odlaw.
    val issue = backdoor.issues().createIssue(ONE_KEY, "TEST ISSUE")

    val comment = new Comment()
    comment.body = "comment by odlaw"
    comment.visibility = new Visibility("role", "Users")
    val commentResponse: Response[Comment] = commentClient.loginAs(ODLAW_USER, ODLAW_USER).post(issue.key(), comment)
    // The body of the 201 response carries the comment id used for the property lookup.
    commentResponse.statusCode should be(201)
    // The Java map is converted so that lookups return Scala Options.
    val property = propertyClient.getCommentProperties(commentResponse.body.id, "sd.public.comment").asScala

    // Both entries are compared as strings, so the value is "true" rather than a boolean.
    property.get("key") should be(Some("internal"))
    property.get("value") should be(Some("true"))
  }

}

/*
 * Integration test checking that a role-restricted comment posted by an ordinary Jira user with
 * project access is stored as internal. The overridden context adds that user to the Jira users
 * group. The test grants that group permissions and a project role, creates an issue, and posts
 * the comment over REST as the user. It then reads the comment's properties through a backdoor
 * client.
 */
package it.com.tormevex.servicedesk.rest.comments

import com.atlassian.jira.testkit.client.restclient._
import com.atlassian.servicedesk.test.data.builder.impl.TestDataContextImpl
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.backdoor.PropertyBackdoorClient
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class CommentPropertiesTest extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskTestMatcher
  with BasicTestSetup
  with ServiceDeskTestUtil {

  val propertyClient = new PropertyBackdoorClient(environmentData)

  /**
   * This single string serves as the username, password, full name and email when the user is
   * created, and as both login credentials.
   */
  val EXTERNAL_JIRA_USER = "extuser"
  test("Comments set by Jira User who have access to the project is not public") {
    val permSchemeId = getPermissionSchemeId(projectOneKey)

    //we need to give the newly created JIRA user a few permissions for them to be able to comment
    import com.atlassian.jira.permission.ProjectPermissions._
    backdoor.permissionSchemes.addGroupPermission(permSchemeId, CREATE_ISSUES, JIRA_USERS_GROUP_NAME)
    backdoor.permissionSchemes.addGroupPermission(permSchemeId, ADD_COMMENTS, JIRA_USERS_GROUP_NAME)
    backdoor.permissionSchemes.addGroupPermission(permSchemeId, BROWSE_PROJECTS, JIRA_USERS_GROUP_NAME)

    // Puts the group into the same "Users" role that the comment's visibility names.
    backdoor.projectRole.addActors(projectOneKey, "Users", Array(JIRA_USERS_GROUP_NAME), Array())
    val issue = backdoor.issues.createIssue(projectOneKey, "TEST ISSUE")
    val comment = new Comment()
    comment.body = "comment by a JIRA user"
    comment.visibility = new Visibility("role", "Users")
    val commentResponse = commentClient.loginAs(EXTERNAL_JIRA_USER, EXTERNAL_JIRA_USER).post(issue.key, comment)
    commentResponse.statusCode should be(201)
    val property = propertyClient.getCommentProperties(commentResponse.body.id, "sd.public.comment").asScala
    // The whole map must equal exactly one entry, so any extra key fails the test.
    property should be(Map("internal" -> true))
  }

  /**
   * Extends the parent's prepared context rather than replacing it, adding the user to the group
   * granted permissions above.
   */
  override def prepareTestContext: TestDataContextImpl = {
    val testContext = super.prepareTestContext
    testContext.createUser(EXTERNAL_JIRA_USER).password(EXTERNAL_JIRA_USER).fullName(EXTERNAL_JIRA_USER).email(EXTERNAL_JIRA_USER).groups(Set(JIRA_USERS_GROUP_NAME).asJava)
    testContext
  }

}

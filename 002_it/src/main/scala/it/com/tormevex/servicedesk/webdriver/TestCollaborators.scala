/*
 * Checks the collaborator role in a service desk project through the browser. An admin opens the
 * collaborators page and adds, searches for and removes collaborators, checking the row count and
 * summary text after each step. Ronald is left as a collaborator. Ronald's access then depends on
 * whether application roles are enabled. Finally, browse permission is granted to the user role,
 * an issue is opened, and Ronald can post internal comments but sees no Edit, Assign or
 * request-channel controls.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.servicedesk.issue.CollapsedComments
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import org.openqa.selenium.{By, NoSuchElementException}

//
// Test collaborators.
//
class TestCollaborators
  extends ServiceDeskFunSuite
    with ServiceDeskWithMailSupportDataRestore
    with ServiceDeskWebDriverSupport
    with FailedTestScreenShot
    with ABPLicenseEnabledData
    with ServiceDeskTestUtil {
  abpTest("Collaborator test") {
    // Adds a second user to the users group so there are two candidates to promote and filter
    // between.
    backdoor.usersAndGroups.addUser("random")
    backdoor.usersAndGroups.addUserToGroup("random", JIRA_USERS_GROUP_NAME)

    //
    // Test adding with no results
    //
    val collaboratorsPage = loginToCollaboratorsRoleAs(AdminUser, ONE_KEY)
    collaboratorsPage.getCollaborators().length() should be(0)
    //
    // No collabs on the right
    //
    collaboratorsPage.getSearchTotalMessage() shouldEventually be("No collaborators")

    //
    // Adding ronald
    //
    collaboratorsPage.openDialog().promoteUserToCollaborator("ronald")
    // The page updates asynchronously after the dialog closes, so the count is polled rather than
    // read once.
    collaboratorsPage.getCollaborators().length shouldEventually be(1)
    collaboratorsPage.getSearchTotalMessage() shouldEventually be("Showing 1 of 1 collaborator")

    //
    // Adding random
    //
    collaboratorsPage.openDialog().promoteUserToCollaborator("random")
    collaboratorsPage.getCollaborators().length shouldEventually be(2)
    collaboratorsPage.getSearchTotalMessage() shouldEventually be("Showing 2 of 2 collaborators")

    // A term matching neither user leaves zero rows, which shows the "No matches" text rather than
    // "No collaborators".
    collaboratorsPage.search("something")
    collaboratorsPage.getSearchTotalMessage() shouldEventually be("No matches")
    // The search is cleared before the new term so the filters do not stack; "ran" matches random
    // but not ronald, giving one row.
    collaboratorsPage.clearSearch().search("ran")
    collaboratorsPage.getCollaborators().length shouldEventually be(1)

    //
    // Deleting collaborator
    //
    collaboratorsPage.removeCollaborator("random")
    // The "ran" filter is still active, so removing random leaves no matching rows even though
    // ronald remains.
    collaboratorsPage.getCollaborators().length shouldEventually be(0)

    // A collaborator should not gain any privileges if they are not an agent
    if (backdoor.applicationRoles2().isEnabled) {
      //
      // after we remove him - he should have default JIRA access
      //
      product.quickLogin(RonaldUser._1, RonaldUser._2)
    } else {
      val queuesPage = loginRonaldToQueues(ONE_KEY)
      queuesPage.getError() should be("You don't have permission to access this Service Desk.")
    }

    //
    // Create an issue and check that this user cannot edit, assign or see the request channel
    //

    // Set browse permission for the test project.
    val role = backdoor.projectRole().get(ONE_KEY, USER_ROLE_NAME)
    // Without browse permission for the role, the issue page would not load for the collaborator.
    backdoor.permissionSchemes2().addProjectRolePermission(getPermissionSchemeId(ONE_KEY), ProjectPermissions.BROWSE_PROJECTS, role.id)

    val issue = backdoor.issues.createIssue(ONE_PROJECT_ID, "NEW ISSUE")
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/browse/${issue.key}")

    // The bind is delayed so it waits for the comment panel to render before it is used.
    val collapsedComment = product.getPageBinder.delayedBind(classOf[CollapsedComments]).bind()
    //
    // Check that we can add internal comments
    //
    val expandedComment = collapsedComment.focusCommentInternal()
    val commentAsserter = expandedComment.typeCommentAndSubmitAssertion("This is an internal comment by Ronald")
    commentAsserter.firstCommentContains("This is an internal comment by Ronald") should be(true)
    commentAsserter.isFirstCommentInternal() should be(true)
    driver.findElement(By.linkText("Comment")).isDisplayed should be(true)
    // findElement throws NoSuchElementException when the link is absent, which is the passing
    // case; if the link is found, the assertion or fail raises an error that this catch does not
    // swallow.
    try {
      driver.findElement(By.linkText("Edit")).isDisplayed should be(false)
      fail("Should not find 'Edit' on this page")
    } catch {
      case nse: NoSuchElementException => //good
    }
    try {
      driver.findElement(By.linkText("Assign")).isDisplayed should be(false)
      fail("Should not find 'Assign' on this page")
    } catch {
      case nse: NoSuchElementException => //good
    }
    try {
      driver.findElement(By.id("sd-request-channel")).isDisplayed should be(false)
      fail("Should not find request channel on this page")
    } catch {
      case nse: NoSuchElementException => //good
    }

  }

}

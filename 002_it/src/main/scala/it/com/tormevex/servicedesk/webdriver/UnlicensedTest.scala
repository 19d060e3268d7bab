/*
 * Browser test of what a user without a Service Desk licence sees. The before block creates a
 * service desk with an unlicensed user and stores its project key in shared state. The test logs
 * in as WALDO and checks the unlicensed message on the queues page and the request-types admin
 * page. It repeats the admin check after adding WALDO to the administrators group and again after
 * removing groups from project roles.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.UnlicensedMessage
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse
import com.atlassian.servicedesk.portal.BlankPage
import com.atlassian.servicedesk.webtest.client.ProjectPermissionClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.DefaultTestData._
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator.aServiceDeskWithAnUnlicensedUser

class UnlicensedTest extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with TestSetupSupport
  with ProjectPermissionClient
  with ServiceDeskTestUtil {

  /**
   * Set in before and read by the helpers, so they only work after before has run.
   */
  private var projectKey: String = _

  before {
    val userName = WALDO
    val setup: IntegrationTestSetupResponse = createData(aServiceDeskWithAnUnlicensedUser())

    // Uses the first project in the setup response.
    projectKey = setup.getProjectSetupResponses.get(0).getProjectKey
    giveUserBrowseProjectPermission(projectKey, userName)
  }

  test("User without agent license goes to restricted SD pages") {
    login(WALDO, WALDO, classOf[BlankPage])
    verifyUnlicensedAgentPage() //TODO remove agent role
    // Runs after the agent check, so the admin page is checked with admin group rights.
    promoteWaldoToJiraAdministrator()
    verifyUnlicensedAdminPage() //administrator role
    //also test capturing the url when we get the redirect?
    removeBrowseProjectPermission(projectKey)
    verifyUnlicensedAdminPage() //can still visit the pages
  }

  private def promoteWaldoToJiraAdministrator(): Unit = {
    backdoor.usersAndGroups().addUserToGroup(WALDO, JIRA_ADMINISTRATORS_GROUP_NAME)
  }

  private def removeBrowseProjectPermission(projectKey: String): Unit = {
    backdoor.projectRole().deleteGroup(projectKey, ADMIN_ROLE_NAME, JIRA_ADMINISTRATORS_GROUP_NAME)
    backdoor.projectRole().deleteGroup(projectKey, USER_ROLE_NAME, JIRA_USERS_GROUP_NAME)
  }

  private def verifyUnlicensedAgentPage(): Unit = {
    goToUrl(s"/projects/$projectKey/queues")
    val unlicensed = product.getPageBinder.bind(classOf[UnlicensedMessage])
    // The message's continue link must end with "/issues".
    unlicensed.getContinueUrl should endWith("/issues")
  }

  private def verifyUnlicensedAdminPage(): Unit = {
    goToUrl(s"/servicedesk/admin/$projectKey/request-types")
    val unlicensed = product.getPageBinder.bind(classOf[UnlicensedMessage])
    // On the admin page the message must offer no call to action.
    unlicensed.isCallToActionPresent should be(false)
  }

  private def goToUrl(relativeUrl: String): Unit = {
    // Plain concatenation, so relativeUrl needs its leading slash, e.g. base +
    // "/projects/KEY/queues".
    val url = product.getProductInstance.getBaseUrl + relativeUrl
    product.getTester.gotoUrl(url)
  }
}

/*
 * Browser-driven integration tests check the request type a service desk issue shows after it is
 * changed or created through ordinary issue screens: bulk edit, the inline portal panel, plain
 * issue creation and moving an issue to another project. Each test first creates data, either as a
 * portal request through the REST helper or through the backdoor. It then logs in, drives page
 * objects and asserts on the displayed request type. The helpers used here (product, backdoor,
 * login, form, request calls) are inherited members of the mixed-in traits.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.bulkedit.{BulkEditIssuePage, EnhancedViewIssuePage}
import com.atlassian.jira.functest.framework.util.SearchRendererValue
import com.atlassian.jira.pageobjects.dialogs.quickedit.CreateIssueDialog
import com.atlassian.jira.pageobjects.model.DefaultIssueActions
import com.atlassian.jira.pageobjects.pages.DashboardPage
import com.atlassian.jira.pageobjects.pages.viewissue.MoveIssuePage
import com.atlassian.pocketknife.api.version.VersionKit
import com.atlassian.servicedesk.CustomerPortalPanel
import com.atlassian.servicedesk.webtest.client.RequestTypeClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite, ServiceDeskWithMailSupportDataRestore}
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestJIRAEditRequestType extends ServiceDeskFunSuite
    with ServiceDeskWithMailSupportDataRestore
    with ServiceDeskWebDriverSupport
    with FailedTestScreenShot
    with RestSupport
    with ABPLicenseEnabledData
    with ServiceDeskWebClient
    with RequestTypeClient {

  test("Bulk edit request types successfully") {
    form asRonald ()
    // The request is raised under the Ronald form identity before the admin login, and its key is
    // read back from the returned JSON so later steps can address exactly this issue.
    val kudosRequestKey = getIssueKeyFromIssueJson(makeServiceDeskRequestWithXsrfToken(KUDOS_PORTAL_ID, KUDOS_BIG_QUICK_REQUEST_TYPE_ID, Map("summary" -> "kudos to someone", "customfield_10001" -> "10000", "customfield_10000" -> "admin")))
    login("admin", "admin", classOf[DashboardPage])

    val searchPage = product.goToIssueNavigator()
    // Restricting the query to one key means the bulk change's select-all in the next step picks
    // up only the request created above.
    searchPage.enterQuery(s"key = '$kudosRequestKey'").submit()
    searchPage.toolsMenu.open().bulkChange.selectAllIssues().chooseOperation().editIssues()

    val editIssuePage = product.getPageBinder.bind(classOf[BulkEditIssuePage])
    val confirmPage = editIssuePage.selectRequestType("Big Kudos - Detailed").submit()
    // The confirmation page lists the pending new value before anything is committed, so this
    // checks the selection was taken, not the saved result.
    confirmPage.getUpdatedFieldValue("Customer Request Type") should be("Big Kudos - Detailed")

    //Jira 6.3.8 added a progress bar to bulk edit and introduced a new step in bulk editing
    val versionString = backdoor.applicationProperties.getString("jira.version")
    val currentVersion = VersionKit.parse(versionString)
    val jira638 = VersionKit.parse("6.3.8")

    // For example, a reported version of 6.4.0 is at least 6.3.8 and takes the progress-page
    // branch, while 6.3.7 submits straight back to search.
    if (currentVersion.isGreaterThanOrEqualTo(jira638)) {
      val progressPage = confirmPage.submitAndNavigateToProgressPage()
      // Waiting for completion before acknowledging keeps the later view-issue check from reading
      // the request type before the bulk job has written it.
      progressPage.waitTillComplete()
      progressPage.acknowledge()
    }
    else {
      confirmPage.submitAndNavigateToSearchPage()
    }

    product.goToViewIssue(kudosRequestKey)
    val viewIssuePage = product.getPageBinder.bind(classOf[EnhancedViewIssuePage], kudosRequestKey)
    viewIssuePage.getRequestType should be("Big Kudos - Detailed")
  }

  test("Regression: can create JIRA issue successfuly") {
    val testIssueSummary = "Test create JIRA issue successfully"
    // Login lands on the dashboard, whose header opens the create dialog, so creating through the
    // plain issue form is exercised without the portal.
    val createIssueDialog: CreateIssueDialog = login("admin", "admin", classOf[DashboardPage]).getHeader.createIssue()

    createIssueDialog.selectProject("one")
    createIssueDialog.selectIssueType("Big Kudos")
    createIssueDialog.fill("summary", testIssueSummary)
    createIssueDialog.submit(classOf[DashboardPage])

    // The issue is confirmed by searching on its summary text and checking that the rendered
    // summary searcher value contains it.
    val searchResult = backdoor.searchersClient.getSearchers(s"""summary ~ '$testIssueSummary'""")
    searchResult.values.get("summary").asInstanceOf[SearchRendererValue].viewHtml.contains(testIssueSummary) should be(true)
  }

  test("Issue created through Jira has request type of No Match") {
    // Created through the backdoor rather than a portal, the issue gets no request type, which the
    // view page reports as "No match".
    val issueKey = backdoor.issues().createIssue(ONE_PROJECT_ID, "test issue").key
    val viewIssuePage = login("admin", "admin", classOf[EnhancedViewIssuePage], issueKey)

    viewIssuePage.getRequestType should be("No match")
    viewIssuePage.hasHelpIcon should be(true)
  }

  test("Inline edit request type") {
    form asAdmin()
    login("admin", "admin", classOf[DashboardPage])
    // Setting the reporter explicitly makes admin, who is logged in, the reporter of the request
    // whose panel is edited.
    val kudosRequestKey = getIssueKeyFromIssueJson(makeServiceDeskRequestWithXsrfToken(KUDOS_PORTAL_ID, KUDOS_BIG_QUICK_REQUEST_TYPE_ID, Map("reporter" -> "admin", "summary" -> "kudos to someone", "customfield_10001" -> "10000", "customfield_10000" -> "admin")))
    product.goToViewIssue(kudosRequestKey)
    val customerPortalWebPanel = product.getPageBinder.bind(classOf[CustomerPortalPanel])
    customerPortalWebPanel.changeRequestTypeTo("Big Kudos - Detailed")
    customerPortalWebPanel.getRequestType should be("Big Kudos - Detailed")
  }

  test("show help icon when request type is invalid") {
    form asRonald ()
    // The JSON is kept whole because both the issue key and its numeric id are needed later for
    // the move wizard.
    val issueJson = makeServiceDeskRequestWithXsrfToken(KUDOS_PORTAL_ID, KUDOS_BIG_QUICK_REQUEST_TYPE_ID, Map("summary" -> "kudos to someone", "customfield_10001" -> "10000", "customfield_10000" -> "admin"))

    form asPatricia ()
    val kudosIssueKey = getIssueKeyFromIssueJson(issueJson)
    val kudosIssueId = getIssueIdFromIssueJson(issueJson)
    val kudosViewIssuePage = login("patricia", "patricia", classOf[EnhancedViewIssuePage], kudosIssueKey)
    kudosViewIssuePage.getIssueMenu.invoke(DefaultIssueActions.MOVE)
    val moveIssuePage = product.getPageBinder.bind(classOf[MoveIssuePage], kudosIssueKey)

    moveIssuePage.setNewProject(ONE_KEY)
    // The move wizard is stepped through status, field update and confirmation, and the issue key
    // it returns is the issue's key in the target project, which is bound and checked below.
    val oneIssueKey = moveIssuePage.submitAndGoToSetNewIssueStatus(kudosIssueId.toString, "admin").submitAndGoToUpdateFields.next.move.getIssueKey
    val oneViewIssuePage = product.getPageBinder.bind(classOf[EnhancedViewIssuePage], oneIssueKey)
    oneViewIssuePage.getRequestType should be("No match")
    oneViewIssuePage.hasHelpIcon should be(true)
  }

}

/*
 * Drives a browser through JIRA's own screens to check how a service desk request's request type
 * is shown and changed: bulk edit from the issue navigator, inline edit on the view issue panel,
 * plain issue creation, and moving a request to another project. Each test seeds its data through
 * REST or backdoor calls, then binds page objects and asserts what the UI shows. The before block
 * runs ahead of every test, leaving the browser logged in as admin on the dashboard with flags and
 * the popup dismissed. A test needing another browser user logs in again itself.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.bulkedit.{BulkEditIssuePage, EnhancedViewIssuePage}
import com.atlassian.jira.pageobjects.model.DefaultIssueActions
import com.atlassian.jira.pageobjects.pages.DashboardPage
import com.atlassian.jira.pageobjects.pages.viewissue.MoveIssuePage
import com.atlassian.jira.webtest.webdriver.util.AUIFlags
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import com.atlassian.servicedesk.portal.BlankPage
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskWithMailSupportDataRestore}
import com.atlassian.servicedesk.utils.JiraInsiderPopUp
import com.atlassian.servicedesk.webtest.client.RequestTypeClientScala
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.CustomerPortalPanel
import com.atlassian.pocketknife.api.version.VersionKit
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

/**
  * Tests for changing the request type of requests from JIRA's own pages (bulk editor, view issue, move issue)
  */
@RunWith(classOf[JUnitRunner])
class JIRAEditRequestTypeTest extends ServiceDeskFunSuite
    with ServiceDeskWithMailSupportDataRestore
    with ServiceDeskWebDriverSupport
    with RestSupport
    with ABPLicenseEnabledData
    with ServiceDeskWebClient
    with RequestTypeClientScala {

  // Creates one Kudos request, bulk-edits its request type and checks the new value twice: on the
  // confirmation page, and on the view issue page once the bulk job has finished.
  test("Bulk edit request types successfully") {
    form.asRonald()
    val kudosRequestKey = getIssueKeyFromIssueJson(makeServiceDeskRequestWithXsrfToken(KUDOS_PORTAL_ID, KUDOS_BIG_QUICK_REQUEST_TYPE_ID, Map(
      "summary" -> "kudos to someone",
      "customfield_10001" -> "10000",
      "customfield_10000" -> "admin")))

    val searchPage = product.goToIssueNavigator()
    // The key is quoted into JQL, so for a key K the query is key = 'K' and matches only the
    // request just created.
    searchPage.enterQuery("key = '" + kudosRequestKey + "'").submitWithKeyboard()
    // Selecting all issues is safe here because the search above returns this single request.
    searchPage.toolsMenu().open().bulkChange().selectAllIssues().chooseOperation().editIssues()

    // close "jira insider" popup
    product.getPageBinder.bind(classOf[JiraInsiderPopUp]).close()

    val editIssuePage = product.getPageBinder.bind(classOf[BulkEditIssuePage])
    // Submitting the edit page yields the confirmation page, which lists the updated field values
    // before anything is applied.
    val confirmPage = editIssuePage.selectRequestType("Big Kudos - Detailed").submit()

    confirmPage.getUpdatedFieldValue("Customer Request Type") should be("Big Kudos - Detailed")

    // the parsed versions are not used further
    val versionString = backdoor.applicationProperties().getString("jira.version")
    val jiraPlatformVersion = VersionKit.parse(versionString)
    val targetVersion = VersionKit.parse("6.3.8")

    // The change is only applied from the progress page, so the view below must wait for
    // waitTillComplete, or it could still show the old request type.
    val progressPage = confirmPage.submitAndNavigateToProgressPage()
    progressPage.waitTillComplete()
    progressPage.acknowledge()

    // validate the UI ie the request type has been assigned
    product.goToViewIssue(kudosRequestKey)
    // The view issue page is bound rather than navigated to, because goToViewIssue already loaded
    // it.
    val viewIssuePage = product.getPageBinder.bind(classOf[EnhancedViewIssuePage], kudosRequestKey)

    viewIssuePage.getRequestType() should be("Big Kudos - Detailed")
  }

  test("Regression: can create JIRA issue successfuly") {
    val testIssueSummary = "Test create JIRA issue successfully"
    // Set before the browser login, so the dashboard is reached with that dark feature already on.
    backdoor.darkFeatures.enableForSite("jira.onboarding.feature.disabled")
    val createIssueDialog = login("admin", "admin", classOf[DashboardPage]).getHeader.createIssue()
    createIssueDialog.selectProject("one")
    createIssueDialog.selectIssueType("Big Kudos")
    createIssueDialog.fill("summary", testIssueSummary)
    createIssueDialog.submit(classOf[DashboardPage])
    // The result is checked through the backdoor searcher rather than the UI: the summary
    // searcher's view HTML must contain the summary text.
    val searchResult = backdoor.searchersClient().getSearchers("summary ~ '" + testIssueSummary + "'")
    searchResult.values.get("summary").viewHtml.contains(testIssueSummary) should be(true)
  }

  test("Issue created through Jira has request type of No Match") {
    // The issue is made directly in project ONE, not through a portal, so it carries no request
    // type.
    val issueKey = backdoor.issues().createIssue(ONE_KEY, "test issue").key
    val viewIssuePage = login("admin", "admin", classOf[EnhancedViewIssuePage], issueKey)
    viewIssuePage.getRequestType() should be("No match")
    viewIssuePage.hasHelpIcon() should be(true)
  }

  test("Inline edit request type") {
    form.asAdmin()
    val kudosRequestKey = getIssueKeyFromIssueJson(makeServiceDeskRequestWithXsrfToken(KUDOS_PORTAL_ID, KUDOS_BIG_QUICK_REQUEST_TYPE_ID, Map(
      "reporter" -> "admin",
      "summary" -> "kudos to someone",
      "customfield_10001" -> "10000",
      "customfield_10000" -> "admin")))

    // navigate to the KUDOS request
    product.goToViewIssue(kudosRequestKey)
    // Binds the customer portal panel on the view issue page that was just opened.
    val customerPortalWebPanel = product.getPageBinder.bind(classOf[CustomerPortalPanel])

    // change request type to Big Kudos - Detailed
    customerPortalWebPanel.changeRequestTypeTo("Big Kudos - Detailed")
    customerPortalWebPanel.getRequestType() should be("Big Kudos - Detailed")
  }

  test("show help icon when request type is invalid") {
    // create a KUDOS request
    form.asRonald()
    val issueJson = makeServiceDeskRequestWithXsrfToken(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_QUICK_REQUEST_TYPE_ID,
      Map("summary" -> "kudos to someone", "customfield_10001" -> "10000", "customfield_10000" -> "admin"))

    // login as patricia
    form.asPatricia()
    // Both the key and the id come from the JSON returned when the request was created, and the id
    // is needed later by the move wizard.
    val kudosIssueKey = getIssueKeyFromIssueJson(issueJson)
    val kudosIssueId = getIssueIdFromIssueJson(issueJson)

    login("patricia", "patricia", classOf[BlankPage])
    val kudosViewIssuePage = product.goTo(classOf[EnhancedViewIssuePage], kudosIssueKey)

    // Move KUDOS request to ONE project
    kudosViewIssuePage.getIssueMenu().invoke(DefaultIssueActions.MOVE)
    val moveIssuePage =
      product.getPageBinder.bind(classOf[MoveIssuePage], kudosIssueKey)
    moveIssuePage.setNewProject(ONE_KEY)
    // Walks the move wizard through status, fields, confirm and move, then reads the issue's new
    // key in ONE.
    val oneIssueKey = moveIssuePage
      .submitAndGoToSetNewIssueStatus(kudosIssueId.toString, "admin")
      .submitAndGoToUpdateFields()
      .next()
      .move()
      .getIssueKey()

    // view issue in ONE
    val oneViewIssuePage =
      product.getPageBinder.bind(classOf[EnhancedViewIssuePage], oneIssueKey)

    // Once moved out of the Kudos project, the request type no longer matches and shows "No match"
    // with a help icon.
    oneViewIssuePage.getRequestType() should be("No match")
    oneViewIssuePage.hasHelpIcon() should be(true)
  }

  // Runs before each test, starting from a blank page so the admin login happens from a known
  // state.
  before {
    product.goTo(classOf[BlankPage])
    login("admin", "admin", classOf[DashboardPage])
    // Dismisses any AUI flags so that they cannot cover the controls the tests click.
    product.getPageBinder.bind(classOf[AUIFlags]).closeAllFlags()
    // close "jira insider" popup
    product.getPageBinder.bind(classOf[JiraInsiderPopUp]).close()
  }
}

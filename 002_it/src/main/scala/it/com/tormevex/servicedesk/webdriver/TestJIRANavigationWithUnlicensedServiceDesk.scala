/*
 * Drives the browser as admin through three steps: create a project with the project wizard, file
 * an issue in it, then find that issue with an advanced search and check its summary. The steps
 * must run in this order, because the search relies on the issue and the issue relies on the
 * project. The suite mixes in traits for web driver support, failure screenshots and data restore.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.pageobjects.pages.DashboardPage
import com.atlassian.servicedesk.portal.BlankPage
import it.com.tormevex.servicedesk.{FailedTestScreenShot, PreRenaissanceTag, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EmptyJiraTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestJIRANavigationWithUnlicensedServiceDesk extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport
  with FailedTestScreenShot with ServiceDeskDataRestore with EmptyJiraTestData{

  test("Test Create JIRA project, create issue, search for issue", PreRenaissanceTag) {
    testSearchIssueNav()
  }

  private def testSearchIssueNav(): Unit = {

    val projectName = "JIRA_Test_xyz"
    val projectKey = "JNS"
    val projectLeadUser = "admin"
    val issueSummary= "test whether JIRA is fine without SD"

    val projectMenu = login("admin", "admin", classOf[DashboardPage]).getHeader.getProjectsMenu
    projectMenu.open().waitForOpen()
    val addProjectWizardProjectTypeSelection = projectMenu.createProject()
    addProjectWizardProjectTypeSelection
      .acceptAndConfirm()
      .setName(projectName)
      .setKey(projectKey)
      .submitSuccess()

    // Logs in again to get a fresh dashboard header before opening the create-issue dialog.
    val createIssueDialog = login("admin", "admin", classOf[DashboardPage]).getHeader.createIssue()
    createIssueDialog.selectProject(projectName)
      .fill("summary", issueSummary)
      .submit(classOf[DashboardPage])

    // The ~ operator is JQL's text-contains match, run against the summary typed above.
    val jql = s"""summary ~ \'$issueSummary\'""";

    // The block's value is the submitted search page, reached by binding a blank page and logging
    // in again.
    val searchPage = {
      product.getPageBinder.navigateToAndBind(classOf[BlankPage])
      login("admin", "admin", classOf[DashboardPage])
      product.goToIssueNavigator().switchToAdvanced().enterQuery(jql).submit()
    }

    // Passes only if the selected result is the new issue.
    searchPage.getResults().getSelectedIssue.getSummary should be (issueSummary)
  }
}

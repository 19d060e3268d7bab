/*
 * Browser integration test checking that a request type wired to an incoming email channel cannot
 * be deleted from the request types admin page. Before each test it creates a service desk with an
 * admin user, keeps the ids of the first project and its first request type, forces the email
 * platform integration feature off and reloads system icons. After each test it restores that
 * flag, removes any email channel that was set up and leaves service desk pages.
 */
package it.com.tormevex.servicedesk.webdriver.email

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import com.atlassian.servicedesk.portal.BlankPage
import it.com.tormevex.servicedesk.fixtures.{MailSupportScala, ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.DefaultTestData.ADMIN
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator
import IntegrationTestSetupGenerator.aServiceDeskWithAdminUser

class RequestTypeProtectionTest extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with TestSetupSupport
  with MailSupportScala {

  private var cleanupEmail: Option[Long] = _
  private var projectKey: String = _
  private var projectId: Long = _
  private var requestTypeId: Long = _

  before {
    val setup = createData(aServiceDeskWithAdminUser())
    val project = setup.getProjectSetupResponses().get(0)
    projectId = project.getProjectId
    projectKey = project.getProjectKey
    requestTypeId = project.getRequestTypeResponses.get(0).getId
    // Reset each run so that after only cleans up when this test actually set up an email channel.
    this.cleanupEmail = None
    forceDisableEmailPlatformIntegrationFeature()

    product.getPageBinder.navigateToAndBind(classOf[BlankPage])
    backdoor.systemIconsReloadBackdoorClient.asAdmin()
    backdoor.systemIconsReloadBackdoorClient.reload()
  }

  after {
    resetEmailPlatformIntegrationFeatureFlag()
    cleanupEmail.foreach(x => backdoor.incomingEmailBackdoorClient.cleanUp(x))
    // Navigates to the blank page only while the browser is still on a service desk URL.
    if(product.getTester.getDriver.getCurrentUrl.contains("/servicedesk/")) {
      product.getPageBinder.navigateToAndBind(classOf[BlankPage])
    }
  }

  // Sets up the email channel with the current project and request type; the id is kept for cleanup.
  private def setupCreateRequestViaEmailChannel(prjId: Long, reqTypeId: Long): Unit = {

      cleanupEmail = Option(backdoor.incomingEmailBackdoorClient().setUp(projectId, requestTypeId))

  }

  emailTest("Test protecting request type used by email channel") {

    setupCreateRequestViaEmailChannel(projectId, requestTypeId)
    val reqTypesPage = loginToRequestTypesAs((ADMIN, ADMIN), projectKey)

    val rqTypeList = reqTypesPage.getAllRequestType
    val firstRequestType = rqTypeList.get(0)
    val deleteLink = reqTypesPage.getDeleteLink(firstRequestType)
    // A protected request type shows its delete link as aria-disabled with a non-empty tooltip
    // title.
    deleteLink.getAttribute("aria-disabled") should be ("true")
    deleteLink.getAttribute("original-title").isEmpty should be (false)

    // Clicking the disabled link and then updating the request type must not lift the protection,
    // so the link is fetched again and rechecked.
    reqTypesPage.clickOnDisabledDeleteLink(deleteLink)
    reqTypesPage.updateRequestType(firstRequestType)
    val delLink = reqTypesPage.getDeleteLink(firstRequestType)
    delLink.getAttribute("aria-disabled") should be ("true")

  }

}

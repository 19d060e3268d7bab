/*
 * Web-driver integration test that walks a customer through the service desk portal, from login to
 * a submitted request. The test context adds a customer who belongs to two projects. The single
 * test works as admin first: it saves and then enables the unassigned-issue option and configures
 * the IT help request type with a system icon and four groups. It then runs the journey in the
 * browser: the customer logs in, the test checks groups and breadcrumbs, validates the empty form,
 * submits a request and checks the request count and details page. The before and after hooks
 * share `allowUnassigned` so the option is restored only when the test changed it.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.portal.{
  BlankPage,
  CustomerLoginPage,
  SmartPortalPage
}
import com.atlassian.servicedesk.portal.features.PortalHeader
import com.atlassian.servicedesk.test.data.model.UserRole
import com.atlassian.servicedesk.webtest.client.{
  HelpCenterBrandingResourceClient,
  RequestTypeClientScala
}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.fixtures.RestClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.backdoor.SystemIconsReloadBackdoorClient
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.fixtures.{
  BasicTestSetup,
  ServiceDeskWebDriverSupport
}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.util.Try

@RunWith(classOf[JUnitRunner])
class CustomerPortalTest
    extends ServiceDeskFunSuite
    with BasicTestSetup
    with ServiceDeskWebDriverSupport
    with RequestTypeClientScala
    with HelpCenterBrandingResourceClient
    with TestConstants {
  val HELP_CENTER_NAME = "Help Center"

  val urlModeKey = "cv-hash-mode"
  val haveTwoProjectCustomerUserName = "1n2customer"

  /**
   * None means there is nothing to restore; Some holds the value read before the test overwrote
   * it. The before hook sets it to None ahead of each test, so no earlier value leaks into the
   * after hook.
   */
  private var allowUnassigned: Option[Boolean] = _

  /**
   * Builds on the base context with a user whose name is also its password and full name. That
   * user is added as a customer to a new, randomly keyed "Project Two" and to project one, so it
   * belongs to two projects.
   */
  override def prepareTestContext = {
    val testContext = super.prepareTestContext

    val anotherCustomerNode =
      testContext.createUser(haveTwoProjectCustomerUserName).
        password(haveTwoProjectCustomerUserName).
        fullName(haveTwoProjectCustomerUserName).
        email(mailFromName(haveTwoProjectCustomerUserName))

    testContext.
      createProject(randomKey()).
      name("Project Two").
      withUser(anotherCustomerNode).role(UserRole.CUSTOMER).endUser()
    // Add customer to first project
    testContext.extendProject(projectOneKey).withUser(anotherCustomerNode).role(UserRole.CUSTOMER)

    testContext
  }

  before {
    allowUnassigned = None
    // Try discards any navigation failure, so the blank-page reset cannot abort the test before it
    // starts.
    Try {
      blankPage()
    }
  }

  test("Customer journey") {
    rest.asAdmin()
    // The current value is read before it is set to true, so the after hook can put back the
    // original setting.
    allowUnassigned =
      Some(backdoor.applicationProperties().getOption("jira.option.allowunassigned"))
    backdoor.applicationProperties().setOption("jira.option.allowunassigned", true)
    val itHelpIssueTypeId: String = projectOneResponse.issueType("It Help").getId
    rest.as(ADMIN_FOR_PROJECT_ONE)
    updateRequestType(projectOneResponse.getPortalKey(),
                      projectOneGetItHelpRequestTypeId,
                      GET_IT_HELP_REQUEST_TYPE_NAME,
                      getIcons().get(1).getId(),
                      itHelpIssueTypeId.toLong,
                      description = "Description",
                      groups =
                        List("12345", "General", "group1", "hello"))
    rest.as(haveTwoProjectCustomerUserName)

    runCustomerJourney()

    // After the journey the browser URL must have no '#' fragment.
    product.getTester.getDriver.getCurrentUrl().contains("#") should be(false)
  }

  private def blankPage(): Unit = {
    product.getPageBinder.navigateToAndBind(classOf[BlankPage])
  }

  private def runCustomerJourney(): Unit = {
    val smartPortalPage = product.getPageBinder
      .navigateToAndBind(classOf[CustomerLoginPage])
      .login(haveTwoProjectCustomerUserName,
             haveTwoProjectCustomerUserName,
             classOf[SmartPortalPage])

    // Check groups
    val mainPortalPage = smartPortalPage.goToPopularPortal(0)
    mainPortalPage.getBreadcrumbItems should be(List(HELP_CENTER_NAME))
    mainPortalPage.getGroups should be(List("12345", "General", "group1", "hello"))

    // Submit request
    val createRequestPage =
      mainPortalPage.selectGroup("hello").selectRequestType(GET_IT_HELP_REQUEST_TYPE_NAME)
    createRequestPage.getBreadcrumbItems should be(List(HELP_CENTER_NAME, PROJECT_ONE_NAME))

    // Validate empty form
    createRequestPage.submitExpectingError should be(
      Map(
        "summary" -> "Please provide a valid value for field 'What do you need?'",
        "description" -> "Please provide a value for required field 'Why do you need this?'"))

    createRequestPage.typeValueInField("summary", "Lorem ipsum")
    createRequestPage.typeValueInField("description", "Lorem ipsum")

    val requestDetailsPage = createRequestPage.submit("2")
    // The header must show exactly one request, the one just submitted.
    product.getPageBinder.bind(classOf[PortalHeader]).getMyRequestCount should be(1)

    requestDetailsPage.getBreadcrumbItems should be(List(HELP_CENTER_NAME, PROJECT_ONE_NAME))
    requestDetailsPage.getSummaryText should include("Lorem ipsum")
    // Go back to My Requests
    requestDetailsPage.goToMyRequests()
  }

  /**
   * Reloads the system icons through the admin backdoor before listing avatars. `.right.get`
   * throws if the client returns a Left, which fails the test.
   */
  private def getIcons() = {
    val systemIconsReloadBackdoorClient =
      new SystemIconsReloadBackdoorClient(instanceBaseUrl.toString)
    systemIconsReloadBackdoorClient.asAdmin()
    systemIconsReloadBackdoorClient.reload()

    val requestTypeIconsClient =
      new RequestTypeIconsClient(new RestClient(instanceBaseUrl.toString, ""))
    requestTypeIconsClient.getAllAvatars(projectOneId).right.get.getSystem()
  }

  after {
    // Removes the stored URL-mode key from the browser's localStorage so it cannot affect the next
    // test.
    product.getTester.getDriver.executeScript("localStorage.removeItem('" + urlModeKey + "')")
    backdoor.systemProperties().unsetProperty("sd.fake.ondemand")
    backdoor.systemProperties().unsetProperty("aid.remote.location")
    backdoor.sdFeatureControl
      .resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.ATLASSIAN_ID_INTEGRATION)
    // foreach does nothing on None, so a test that never read the option leaves it untouched.
    allowUnassigned foreach (backdoor
      .applicationProperties()
      .setOption("jira.option.allowunassigned", _))
  }

}

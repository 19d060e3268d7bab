/*
 * Runs a browser-driven check that a customer can add participants to a service desk request from
 * the portal. The before block creates a project with admin, waldo and ronald users and stores its
 * ids in mutable fields that both helper methods read. The single test runs the email path, then
 * the autocomplete path. Each path first changes the participant settings through REST as admin,
 * then creates its own request and logs in as ronald.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.portal.{AddPeopleItems, RequestDetailsPage, SDUserItem}
import com.atlassian.servicedesk.webtest.client.ParticipantSettingsClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, RestSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.DefaultTestData._
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator

class TestAddPortalParticipants
    extends ServiceDeskFunSuite
    with ServiceDeskWebDriverSupport
    with TestSetupSupport
    with FailedTestScreenShot
    with RestSupport
    with ServiceDeskWebClient
    with ParticipantSettingsClient {

  /**
   * These fields are filled by the before block, so the helpers must run only after it has run.
   */
  private var projectId: Long = _
  private var projectKey: String = _
  private var portalId: Int = _
  private var requestTypeId: Int = _

  // Both paths run inside one test, so they share a single before setup and the second path's
  // settings replace the first's.
  test("Adding request participants") {
    testAddByEmail()
    testAddWithAutocomplete()
  }

  private def testAddByEmail(): Unit = {

    // Enable managing participants
    rest.executeAsUser(ADMIN, ADMIN, setParticipantSettings(projectKey, true, false))

    val issueKey = createRequest(portalId, requestTypeId, RONALD, RONALD, "some random summary")

    val requestDetailsPage = login("ronald", "ronald", classOf[RequestDetailsPage], portalId.toString, issueKey)

    requestDetailsPage.getPeopleInvolved should be(List(RONALD_FULL_NAME))

    // Check that random string isn't allowed
    val addPeopleDialog = requestDetailsPage.openAddPeopleDialog()

    addPeopleDialog.enterEmailAddress("notanemailaddress")

    // Text that is not an email is rejected with an inline error, and the dialog must still list
    // no people.
    addPeopleDialog.getInputErrorMessage should be("notanemailaddress is not a valid email address")

    addPeopleDialog.getDisplayedPeople should be(AddPeopleItems(Nil, Nil))

    // Check that you can add and remember one email address

    addPeopleDialog.enterEmailAddress(BRAD_EMAIL)

    addPeopleDialog.getInputErrorMessage should be("")

    // The displayed list is checked with shouldEventually because the dialog may not show the
    // entry straight away.
    addPeopleDialog.getDisplayedPeople.shouldEventually(be(AddPeopleItems(List(), List(BRAD_EMAIL))))

    // Check that you can autocomplete an existing user's email address
    addPeopleDialog.enterEmailAddress(WALDO_EMAIL.toUpperCase)

    // The upper-cased input still resolves to Waldo's user, with his email shown as stored, while
    // Brad stays a bare email entry.
    addPeopleDialog.getDisplayedPeople.shouldEventually(be(AddPeopleItems(
      List(SDUserItem(WALDO_FULL_NAME, WALDO_EMAIL)),
      List(BRAD_EMAIL)
    )))

    // Check that multiple people got added
    val updatedDetailsPage = addPeopleDialog.submit()
    // After submit, only the full names of Ronald and Waldo are expected here, not Brad's email.
    updatedDetailsPage.getPeopleInvolved should be(List(RONALD_FULL_NAME, WALDO_FULL_NAME))
  }

  private def testAddWithAutocomplete(): Unit = {
    // Unlike the first path, the second setting flag is true and open access is enabled for the
    // project.
    rest.executeAsUser(ADMIN, ADMIN, {
      setParticipantSettings(projectKey, true, true)
      backdoor.abpBackdoorClient().enableOpenAccess(projectId)
    })

    val issueKey = createRequest(portalId, requestTypeId, RONALD, RONALD, "some random summary")

    val requestDetailsPage = login(RONALD, RONALD, classOf[RequestDetailsPage], portalId.toString, issueKey)

    requestDetailsPage.getPeopleInvolved should be(List(RONALD_FULL_NAME))

    val addPeopleDialog = requestDetailsPage.openAddPeopleDialog()
    addPeopleDialog.enterAutocompleteSearchTermAndSelect("wald", WALDO)
    addPeopleDialog.enterAutocompleteSearchTermAndSelect(ADMIN_EMAIL, ADMIN)
    addPeopleDialog.submit()

    // Both sides are sorted, so the order in which people are shown does not matter.
    requestDetailsPage.getPeopleInvolved.sorted should be(List(RONALD_FULL_NAME, WALDO_FULL_NAME, ADMIN_FULL_NAME).sorted)
  }

  before {
    val testSetup = createData(IntegrationTestSetupGenerator.aServiceDeskWithAdminAndWaldoAndRonald)
    val project = testSetup.getProjectSetupResponses.get(0)
    val requestType = project.getRequestTypeResponses.get(0)

    projectKey = project.getProjectKey
    projectId = project.getProjectId
    portalId = project.getPortalId.toInt
    requestTypeId = requestType.getId.toInt
  }
}

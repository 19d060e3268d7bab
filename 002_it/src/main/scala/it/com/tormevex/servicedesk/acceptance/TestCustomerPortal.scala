/*
 * Browser tests for the customer portal, run against restored request-group data as user ronald.
 * Before each test the parent fixture restores the data and ronald logs in. The tests then drive
 * page objects bound through the product's page binder. Two tests share one customer journey. They
 * differ only in whether hash-based URLs were switched on first through localStorage, and each
 * checks the final URL for a "#". The other tests cover profile edits, the password-change
 * dialog's validation order, and URL rewriting between the path form and the hash form of a
 * create-request link.
 */
package it.com.tormevex.servicedesk.acceptance

import com.atlassian.servicedesk.jira.AboutPage
import com.atlassian.servicedesk.portal.features.{PortalHeader, UserDropdown}
import com.atlassian.servicedesk.portal.{CreateRequestPage, MainPortalPage, ProfilePage}
import com.atlassian.servicedesk.{CreateRequestDialog, ServiceDeskMenu}
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.RequestGroupsTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import org.junit.{Before, Test}

class TestCustomerPortal extends ServiceDeskWebDriverSupport with
  RequestGroupsTestData with TestConstants {

  @Before
  override def restoreTestData(): Unit = {
    // The parent restore runs first so the login below acts on the freshly restored data. The
    // login then expects to land on the about page.
    super.restoreTestData()
    login("ronald", "ronald", classOf[AboutPage])
  }

  @Test
  def testCustomerJourney(): Unit = {
    runCustomerJourney()
    // With push state left on, the journey must end on a path-style URL that contains no "#".
    product.getTester.getDriver.getCurrentUrl.contains("#") should be(false)
  }

  @Test
  def testUpdateUserProfile(): Unit = {
    product.goTo(classOf[MainPortalPage], "helpdesk")
    //Check the nav part of the page
    val header: PortalHeader = product.getPageBinder.bind(classOf[PortalHeader])
    val profile: ProfilePage = header.getUserDropdown.clickProfile("helpdesk")

    // The chained setters fill the edit form and save submits all four values together. Region is
    // set but not checked below.
    profile.editProfile.setName("Beyonce").setEmail("profile.user@mail.example").setRegion("Asia").setTimezone("Gaza").save

    profile.getTitle should be("Beyonce")
    profile.getName should be("Beyonce")
    profile.getEmail should be("profile.user@mail.example")
    // The timezone is displayed with its offset prefix, so "Gaza" comes back as "(GMT+02:00)
    // Gaza".
    profile.getTimezone should be("(GMT+02:00) Gaza")
  }

  @Test
  def testChangeUserPassword(): Unit = {
    val portalPage = product.goTo(classOf[ProfilePage], "helpdesk")
    // Saving the empty dialog gives the first validation error. Each later step changes one field,
    // so the errors appear in order: missing current password, wrong current password, missing new
    // password, missing retype, mismatch.
    val dialog = portalPage.changePassword.save

    dialog.getError should be("You must type your current password")

    dialog.setCurrent("blah").save
    dialog.getError should be("Password is incorrect")

    dialog.setCurrent("ronald").save
    dialog.getError should be("You must specify a new password")

    // Repeating the correct current password without a new one gives the same error again.
    dialog.setCurrent("ronald").save
    dialog.getError should be("You must specify a new password")

    dialog.setPassword("ronald2").save
    dialog.getError should be("You must re-type the new password")

    dialog.setConfirm("ronald3").save
    dialog.getError should be("Passwords do not match")
    dialog.setConfirm("ronald2").save

    // Once both new-password fields match, the save succeeds and the dialog closes.
    dialog.isVisible should be(false)

    val loginPage = product.getPageBinder().bind(classOf[UserDropdown]).clickLogout("helpdesk")
    // This login expects to land on the profile page, so it only succeeds if the new password was
    // stored.
    loginPage.login("ronald", "ronald2", classOf[ProfilePage], "helpdesk") //test password has changed
  }

  @Test
  def testCustomerJourneyForNonPushState(): Unit = {
    // Hash mode must be set before the journey starts, which is why the final URL is then expected
    // to contain "#".
    disablePushState()
    runCustomerJourney()
    product.getTester.getDriver.getCurrentUrl.contains("#") should be(true)
  }

  @Test
  def testUrlRewriteForNonPushState(): Unit = {
    disablePushState()
    // A path-style link is opened while hash mode is on. Binding the create request page waits for
    // it to load before the URL is checked.
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/servicedesk/customer/$KudosPortalKey/create/default006")
    product.getPageBinder.bind(classOf[CreateRequestPage], KudosPortalKey, "default006")

    // The rewrite happens after the page loads, so the URL is polled through a timed query until
    // it ends in the "#" form.
    convertToTimedQuery(product.getTester.getDriver.getCurrentUrl) shouldEventually endWith(s"servicedesk/customer#$KudosPortalKey/create/default006")
  }

  @Test
  def testUrlRewriteForPushState(): Unit = {
    // This is the reverse case: with push state left on, a "#" link must be rewritten into the
    // path form.
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/servicedesk/customer#$KudosPortalKey/create/default006")
    product.getPageBinder.bind(classOf[CreateRequestPage], KudosPortalKey, "default006")

    convertToTimedQuery(product.getTester.getDriver.getCurrentUrl) shouldEventually endWith(s"servicedesk/customer/$KudosPortalKey/create/default006")
  }

  private def disablePushState(): Unit = {
    //Visit a page of the site so that localStorage belongs to its origin
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/secure/AboutPage.jspa")
    //Switch the portal to hash based urls
    product.getTester.getDriver.executeScript("localStorage.setItem('cv-hash-mode', 'true')")
  }

  /**
   * The journey opens create request from the service desk menu and checks the four groups in
   * their listed order. It submits the "Bug - Quick" form empty to get the summary error, then
   * fills the summary and submits again.
   */
  private def runCustomerJourney(): Unit = {
    //Go To the create request page.
    val serviceDeskMenu: ServiceDeskMenu = product.getPageBinder.bind(classOf[ServiceDeskMenu])

    val createRequestDialog: CreateRequestDialog = serviceDeskMenu.open().createRequest()
    val mainPortalPage = createRequestDialog.createRequest("helpdesk")

    mainPortalPage.getGroups should be(List("12345", "General", "group1", "hello"))
    val firstGroup = mainPortalPage.selectGroup("hello")

    val createRequestPage = firstGroup.selectRequestType("Bug - Quick") //This is the bug form

    val firstErrors = createRequestPage.submitExpectingError
    firstErrors should be(Map("summary" -> "Please provide a valid value for field 'What do you need?'"))

    createRequestPage.typeValueInField("summary", "Lorem ipsum")
    val requestDetailsPage = createRequestPage.submit("1")

    // The header count must show exactly the one request just created.
    product.getPageBinder.bind(classOf[PortalHeader]).getMyRequestCount should be(1)

    requestDetailsPage.getSummaryText should include("Lorem ipsum")
    val myRequestsPage = requestDetailsPage.goToMyRequests()

    myRequestsPage.getRequestSummaries should be(List("Lorem ipsum"))
    // Searching for a term that matches no summary must leave the list empty.
    myRequestsPage.search("blah")
    myRequestsPage.getRequestSummaries should be(Nil)
  }

}

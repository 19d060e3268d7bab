/*
 * Integration tests drive the help center branding side panel in a real browser, then check both
 * the live preview and what survives a page reload. Each test first sets a site-wide feature flag
 * through the backdoor. The after hook resets that flag and turns off agent announcements, so no
 * test leaks state into the next. The input helpers check the preview right after typing.
 * saveHelpCenterBranding then persists the values, and the tests refresh and assert again. Colours
 * are compared by converting the browser's rgba CSS values into lowercase hex strings.
 */
package it.com.tormevex.servicedesk.webdriver

import java.awt.Color
import javax.annotation.Nonnull

import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.servicedesk.admin.{HelpCenterBrandingPage, ServiceDeskAdminConfigurationPage}
import com.atlassian.servicedesk.customer.allreqfilter.AllRequestFilterPage
import com.atlassian.servicedesk.portal.BlankPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import org.apache.commons.io.{FileUtils, IOUtils}
import org.apache.commons.lang.StringUtils
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.openqa.selenium.support.ui.{ExpectedConditions, WebDriverWait}
import org.openqa.selenium.{By, WebDriverException}
import org.scalatest.junit.JUnitRunner

import scala.util.Try

@RunWith(classOf[JUnitRunner])
class HelpCenterBrandingTest extends ServiceDeskFunSuite
    with ServiceDeskDataRestore
    with ServiceDeskWebDriverSupport
    with ABPLicenseEnabledData {

  /**
   * Created fresh before every test and deleted after it; createFiles writes into it, so it must
   * only be called while a test is running.
   */
  var tempFolder: TemporaryFolder = _

  before {
    // Try discards any failure to bind the blank page, so setup still goes on to create the
    // temporary folder.
    Try(blankPage())
    tempFolder = new TemporaryFolder
    tempFolder.create
  }

  after {
    // Cleanup runs after every test, whichever flag state or agent permission that test set.
    backdoor.darkFeatures.resetForSite(SDIntegrationTestFeatureFlags.HELP_CENTER_AGENT_ANNOUNCEMENT)
    backdoor.agentsManageHelpCenterAnnouncementResourceClient.disableAgentsManageHelpCenterAnnouncements()
    tempFolder.delete
    Try(blankPage())

  }

  /**
   * File name that createFiles gives the copied avatar image inside the temporary folder.
   */
  val PROJECT_LOGO_FILE = "test-project-logo.png"

  test("Preview and update HelpCenter title, text color, background and announcement successfully with feature flag disabled") {
    // Runs the same admin flow as the next test, but with the announcement flag off instead of on.
    backdoor.darkFeatures.disableForSite(SDIntegrationTestFeatureFlags.HELP_CENTER_AGENT_ANNOUNCEMENT)
    testPreviewAndUpdateHelpCenterAsAdmin()
  }

  test("Preview and update HelpCenter title, text color, background and announcement successfully") {
    backdoor.darkFeatures.enableForSite(SDIntegrationTestFeatureFlags.HELP_CENTER_AGENT_ANNOUNCEMENT)
    testPreviewAndUpdateHelpCenterAsAdmin()
  }

  // An admin first allows agents to add announcements, and PatriciaUser saves one. The admin then
  // revokes the permission, after which PatriciaUser loses the customize button but the saved
  // announcement is still shown.
  test("Preview and update HelpCenter announcement as Agent successfully") {
    backdoor.darkFeatures.enableForSite(SDIntegrationTestFeatureFlags.HELP_CENTER_AGENT_ANNOUNCEMENT)
    val configurationPage = login("admin", "admin", classOf[ServiceDeskAdminConfigurationPage])
    configurationPage.updateAgentsAllowedToAddPortalAnnouncements(true)

    val helpCenterBrandingPage = loginToHelpCenterBrandingAs(PatriciaUser)
    helpCenterBrandingPage.openSidePanel()

    val (announcementSubject: String, expectedAnnouncementMessage: String) = inputAnnouncement(helpCenterBrandingPage)

    saveHelpCenterBranding(helpCenterBrandingPage)

    // The reload drops the unsaved preview, so the waits below can only pass on values the save
    // persisted.
    driver.navigate.refresh()

    Poller.waitUntilTrue(helpCenterBrandingPage.announcementSubjectTitle.timed.hasText(announcementSubject))
    Poller.waitUntilTrue(helpCenterBrandingPage.announcementMessageTitle.timed.hasText(expectedAnnouncementMessage))

    val configurationPage2 = login("admin", "admin", classOf[ServiceDeskAdminConfigurationPage])
    configurationPage2.updateAgentsAllowedToAddPortalAnnouncements(false)

    val helpCenterBrandingPage2 = loginToHelpCenterBrandingAs(PatriciaUser)
    // With the permission revoked, the customize button must stay hidden for the agent.
    Poller.waitUntilFalse(helpCenterBrandingPage2.customizedButton.timed.isVisible)

    // Revoking the permission must not remove an announcement that was already saved.
    Poller.waitUntilTrue(helpCenterBrandingPage.announcementSubjectTitle.timed.hasText(announcementSubject))
    Poller.waitUntilTrue(helpCenterBrandingPage.announcementMessageTitle.timed.hasText(expectedAnnouncementMessage))
  }

  private def blankPage(): Unit = {
    product.getPageBinder.navigateToAndBind(classOf[BlankPage])
  }

  /**
   * AshtonUser enters every branding field, saves, reloads, and checks the header colours and
   * announcement. It then opens the all requests page to confirm the announcement shows there too.
   */
  private def testPreviewAndUpdateHelpCenterAsAdmin(): Unit = {
    val helpCenterBrandingPage = loginToHelpCenterBrandingAs(AshtonUser)
    helpCenterBrandingPage.openSidePanel()
    inputHelpCenterTitle(helpCenterBrandingPage)
    inputHelpCenterName(helpCenterBrandingPage)
    val (announcementSubject: String, expectedAnnouncementMessage: String) = inputAnnouncement(helpCenterBrandingPage)
    inputColorAndLogo(helpCenterBrandingPage)

    saveHelpCenterBranding(helpCenterBrandingPage)

    driver.navigate.refresh()

    Poller.waitUntilTrue(helpCenterBrandingPage.announcementIconTitle.timed.isVisible)
    Poller.waitUntilTrue(helpCenterBrandingPage.announcementSubjectTitle.timed.hasText(announcementSubject))
    Poller.waitUntilTrue(helpCenterBrandingPage.announcementMessageTitle.timed.hasText(expectedAnnouncementMessage))
    // These expected hex values are the same ones inputColorAndLogo typed into the pickers, now
    // read back after the reload.
    getHexStringFromRGBAString(helpCenterBrandingPage.headerWebElem.getCssValue("background-color")) shouldEventually be("#85d425")
    driver.findElement(By.cssSelector(".aui-header a"))
    getHexStringFromRGBAString(helpCenterBrandingPage.headerLinkWebElem.getCssValue("color")) shouldEventually be("#241ec2")
    // Hovering makes the highlight colour apply, so the colour read next is the hovered state.
    helpCenterBrandingPage.hoverOver(helpCenterBrandingPage.helpCenterWebElem)
    getHexStringFromRGBAString(helpCenterBrandingPage.helpCenterWebElem.getCssValue("color")) shouldEventually be("#b0356d")
    helpCenterBrandingPage.hoverOver(helpCenterBrandingPage.headerLinkWebElem)
    getHexStringFromRGBAString(helpCenterBrandingPage.headerLinkWebElem.getCssValue("background-color")) shouldEventually be("#92b035")
    val allRequestFilterPage = product.getPageBinder.navigateToAndBind(classOf[AllRequestFilterPage])
    allRequestFilterPage.assertAnnouncementTitle(announcementSubject, expectedAnnouncementMessage)
  }

  /**
   * Scrolls to the save button and clicks it, falling back to a jQuery click if WebDriver refuses.
   * It returns only after a success message appears and the side panel closes.
   */
  private def saveHelpCenterBranding(helpCenterBrandingPage: HelpCenterBrandingPage) = {
    val by: By = By.cssSelector(".js-help-center-branding-submit-button")
    val save = helpCenterBrandingPage.getFinder.find(by)
    try {
      // Scroll the save button into view before clicking it
      save.javascript.execute("arguments[0].scrollIntoView()")
      Poller.waitUntilTrue(save.timed.isVisible)
      // Waits up to 5 seconds for the button to become clickable; a timeout raises a
      // WebDriverException, which leads to the fallback below.
      new WebDriverWait(driver, 5).until(ExpectedConditions.elementToBeClickable(by))
      save.click()
    }
    catch {
      // Any WebDriver failure during scrolling, waiting or clicking is logged and replaced by a
      // click triggered in JavaScript.
      case e: WebDriverException => {
        println("Webdriver failed to click the element due to " + e.getMessage + ". Going to try clicking in Javascript!!")
        e.printStackTrace()
        save.javascript.execute("jQuery(arguments[0]).trigger('click')")
      }
    }
    // Both the success message and the closed side panel are awaited, so callers can refresh
    // without losing the save.
    Poller.waitUntilTrue(helpCenterBrandingPage.getFinder.find(By.cssSelector(".aui-message-success")).timed().isPresent)
    Poller.waitUntilFalse(helpCenterBrandingPage.sidePanel.timed.isVisible)
  }

  private def inputColorAndLogo(helpCenterBrandingPage: HelpCenterBrandingPage): Unit = {
    helpCenterBrandingPage.inputColorPicker(helpCenterBrandingPage.backgroundColorPicker, "#85d425")
    helpCenterBrandingPage.inputColorPicker(helpCenterBrandingPage.textHighlightColorPicker, "#b0356d")
    helpCenterBrandingPage.inputColorPicker(helpCenterBrandingPage.textColorPicker, "#241ec2")
    helpCenterBrandingPage.inputColorPicker(helpCenterBrandingPage.backgroundHighlightColorPicker, "#92b035")
    // The body gets this class once the picked colours are applied to the preview, before the CSS
    // checks below.
    Poller.waitUntilTrue(helpCenterBrandingPage.getBody.timed.hasClass("help-center-custom-theme"))
    // The header should preview the background picker's value before anything is saved.
    getHexStringFromRGBAString(helpCenterBrandingPage.headerWebElem.getCssValue("background-color")) shouldEventually be("#85d425")
    getHexStringFromRGBAString(helpCenterBrandingPage.headerLinkWebElem.getCssValue("color")) shouldEventually be("#241ec2")

    helpCenterBrandingPage.hoverOver(helpCenterBrandingPage.helpCenterWebElem)
    getHexStringFromRGBAString(helpCenterBrandingPage.helpCenterWebElem.getCssValue("color")) shouldEventually be("#b0356d")

    helpCenterBrandingPage.hoverOver(helpCenterBrandingPage.headerLinkWebElem)
    getHexStringFromRGBAString(helpCenterBrandingPage.headerLinkWebElem.getCssValue("background-color")) shouldEventually be("#92b035")
  }

  /**
   * Types a fixed name, waits until the page shows exactly that text, and returns it.
   */
  private def inputHelpCenterName(helpCenterBrandingPage: HelpCenterBrandingPage) = {
    val helpCenterName = "Awesome HelpCenter Name"
    helpCenterBrandingPage.inputHelpCenterName(helpCenterName)
    Poller.waitUntilEquals(helpCenterName, helpCenterBrandingPage.helpCenterName.timed.getText)
    helpCenterName
  }

  /**
   * Same pattern as inputHelpCenterName, for the front page title.
   */
  private def inputHelpCenterTitle(helpCenterBrandingPage: HelpCenterBrandingPage) = {
    val testTitle = "Almighty Page Title"
    helpCenterBrandingPage.inputFrontPageTitle(testTitle)
    Poller.waitUntilEquals(testTitle, helpCenterBrandingPage.frontPageTitle.timed().getText)
    testTitle
  }

  private def inputAnnouncement(helpCenterBrandingPage: HelpCenterBrandingPage) = {
    val announcementSubject = "Awesome Announcement with no markup [test|http://example.com]"
    val announcementMessage = "Awesome Announcement with markup for message .... [test|http://example.com]"
    val expectedAnnouncementMessage = "Awesome Announcement with markup for message .... test"
    helpCenterBrandingPage.inputAnnouncementSubject(announcementSubject)
    helpCenterBrandingPage.inputAnnouncementMessage(announcementMessage)
    // The subject text doubles as the failure message if this wait times out.
    Poller.waitUntilTrue(announcementSubject, helpCenterBrandingPage.announcementSubjectTitle.timed.isVisible)
    Poller.waitUntilEquals(announcementSubject, helpCenterBrandingPage.announcementSubjectTitle.timed().getText())
    Poller.waitUntilEquals(expectedAnnouncementMessage, helpCenterBrandingPage.announcementMessageTitle.timed().getText())
    Poller.waitUntilTrue(helpCenterBrandingPage.announcementIconTitle.timed.isVisible)
    Poller.waitUntilTrue(helpCenterBrandingPage.announcementSubjectTitle.timed.isVisible)
    Poller.waitUntilTrue(helpCenterBrandingPage.announcementMessageTitle.timed.isVisible)
    (announcementSubject, expectedAnnouncementMessage)
  }

  // Converts a css value such as "rgba(r, g, b, a)" to "#rrggbb"
  private def getHexStringFromRGBAString(@Nonnull colorStr: String): String = {
    // A null or empty value gives "", and the caller's comparison with an expected hex string then
    // fails.
    if (StringUtils.isEmpty(colorStr)) {
      return ""
    }
    // Keeps the text between the parentheses: "rgba(133, 212, 37, 1)" becomes "133, 212, 37, 1".
    val valueStr = colorStr.trim.substring(colorStr.indexOf("(") + 1, colorStr.indexOf(")"))
    // Each component is parsed as an integer, so the alpha must be written as a whole number such
    // as 1 or 0.
    val valueList: Array[Int] = valueStr.split(",").map(value => Integer.parseInt(value.trim))
    // Four components are read, so the CSS value must be in rgba form with an alpha.
    val color: Color = new Color(valueList(0), valueList(1), valueList(2), valueList(3))
    getHexFromColor(color)
  }

  private def getHexFromColor(color: Color): String = {
    // Masking drops the alpha byte and keeps red, green and blue: (133, 212, 37) gives 0x85d425,
    // which is "85d425".
    var result = Integer.toHexString(color.getRGB & 0x00ffffff)
    // Pads to six digits when red is small: (0, 0, 255) gives "ff", which becomes "0000ff".
    while (result.length < 6) {
      result = "0" + result
    }
    "#" + result
  }

  /**
   * Copies the bundled avatar image from the classpath into the temporary folder and returns the
   * new file.
   */
  private def createFiles() = {
    val file = tempFolder.newFile(PROJECT_LOGO_FILE)
    val imageStream = this.getClass.getResourceAsStream("/com/atlassian/servicedesk/test/avatar/test-project-avatar.png")
    try {
      FileUtils.copyInputStreamToFile(imageStream, file)
    } finally {
      // Closing in finally releases the resource stream even when the copy throws.
      IOUtils.closeQuietly(imageStream)
    }
    file
  }
}

/*
 * Integration tests for the help center branding REST endpoints: uploading a temporary logo as a
 * base64 data URL and updating branding with either the logo or the portal-name header option.
 * Each test first picks the acting user through rest, then calls the mixed-in resource clients and
 * checks the HTTP status or the response fields. After each test, a portal content feature flag is
 * reset so its state cannot carry over to the next test.
 */
package it.com.tormevex.servicedesk.rest

import java.util.Base64

import com.atlassian.core.util.ClassLoaderUtils
import com.atlassian.servicedesk.webtest.client._
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.json.models.ErrorCollectionResponseScala
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.apache.commons.io.IOUtils
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(value = classOf[JUnitRunner])
class HelpCenterBrandingRestTest extends ServiceDeskFunSuite with RestSupport with BaseTestData with TestConstants
  with ServiceDeskDataRestore with ServiceDeskTestMatcher
  with CustomerModelsClient
  with HelpCenterBrandingResourceClient
  with GlobalLogoImageUploadResourceClient
  with GlobalThemeBrandingResourceClient {

  /**
   * Lazy, so the PNG resource is read and encoded only once, on first use, and then shared by the
   * Waldo and admin upload tests.
   */
  lazy val base64Image: String = {
    val rawImage = IOUtils.toByteArray(ClassLoaderUtils.getResourceAsStream("com/atlassian/servicedesk/test/avatar/test-project-avatar.png", this.getClass))
    "data:image/png;base64," + Base64.getEncoder.encodeToString(rawImage)
  }

  // Plain text in place of a data URL makes the upload fail with 415.
  test("Ashton upload non well-formed image, return 415: unsupported media type") {
    rest.asAshton()
    val status = uploadTempLogoWithError("non well-formed logo")
    status should be(415)
  }

  // Sends the same valid image as the admin test, so the 403 follows from the acting user rather
  // than from the content.
  test("Waldo can't upload logo") {
    rest.asWaldo()
    val status = uploadTempLogoWithError(base64Image)
    status should be(403)
  }

  test("Admin can upload logo") {
    rest.asAshton()
    val result = uploadTempLogo(base64Image)
    result.temporaryId should not be ""
    result.colorScheme should not be null
    result.temporaryLogoUrl should not be ""
  }

  // Updates with the logo header and then with the portal-name header, so switching between the
  // two options in sequence must succeed.
  test("Admin can update HelpCenter Branding Successfuly") {
    rest.asAshton()
    updateHelpCenterBrandingWithLogoHeaderOpt("Welcome Title", "My Help Center", "#000", "#111", "#222", "#333", "#222", "#333", "123", isUsingLogo = true)
    updateHelpCenterBrandingWithPortalNameHeaderOpt("Welcome Title", "My Help Center", "#000", "#111", "#222", "#333", "#222", "#333", isUsingLogo = false)
  }

  test("Admin can update HelpCenter Branding With Portal Name Header Option") {
    rest.asAshton()
    updateHelpCenterBrandingWithPortalNameHeaderOpt("Welcome Title", "My Help Center", "#000", "#111", "#222", "#333", "#222", "#333", isUsingLogo = false)
  }

  test("If portal content feature flag is off, Admin should not save portal color successfully") {
    rest.asAshton()
    val response = updateHelpCenterBrandingWithPortalNameHeaderOpt("Welcome Title", "My Help Center", "#000",
      "#111", "#222", "#333", "#222", "#333", isUsingLogo = false)

    // getOrElse("") makes a missing colour and an empty one both pass.
    response.contentTextColor.getOrElse("") should be("")
    response.contentLinkColor.getOrElse("") should be("")
  }

  private def updateHelpCenterWithoutPermission: ErrorCollectionResponseScala = {
    // The final argument is the expected status, 403, and the error collection body is returned.
    updateHelpCenterBrandingWithErrors("Welcome Title", "My Help Center", "#000", "#111", "#222", "#333",
      "#222", "#333", "123", isUsingLogo = true, 403)
  }

  // Runs after every test, whatever its result.
  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.ADVANCE_PORTAL_BRANDING_PORTAL_CONTENT)
  }
}

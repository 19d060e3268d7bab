/*
 * Integration tests for the global theme and help center branding REST endpoints, run through
 * ScalaTest's JUnit runner. Each test first picks the acting user on the shared rest fixture, then
 * calls a helper from the mixed-in branding client. The WithError helpers take the expected HTTP
 * status and return a parsed error body, whose reasonCode and errors list the test then asserts.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.GlobalThemeBrandingResourceClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import spray.json._

@RunWith(classOf[JUnitRunner])
class GlobalThemeRestTest extends ServiceDeskFunSuite
  with RestSupport
  with BaseTestData
  with TestConstants
  with ServiceDeskDataRestore
  with ServiceDeskTestMatcher
  with GlobalThemeBrandingResourceClient {

  test("Admin can update global theme by uploading logo") {
    // The chosen user stays in effect until another as... call switches it, so every request in
    // this test is made as the admin.
    rest.asAshton()

    val response = updateLogoGlobalTheme(false, "")

    // The 'empty symbol matcher calls isEmpty on each value, so the response must carry no logo
    // URL and no theme.
    response.logoUrl should be('empty)
    response.theme should be('empty)

  }

  test("Non Admin cannot update global theme by uploading logo") {
    rest.asRonald()
    // The helper is given the expected 403 and checks it; the three user switches try each
    // non-admin user in turn.
    updateLogoGlobalThemeWithError(false, "", 403)

    rest.asWaldo()
    updateLogoGlobalThemeWithError(false, "", 403)

    rest.asPatricia()
    updateLogoGlobalThemeWithError(false, "", 403)

  }

  test("Admin can update help center branding colors") {
    rest.asAshton()

    // No assertions follow, so the helper completing without failing is the whole check.
    updateHelpCenterBrandingColors("#000", "#111", "#222", "#333", "#444")
  }

  test("Non-admin cannot update help center branding colors") {
    rest.asRonald()
    var error = updateHelpCenterBrandingColorsWithError("#000", "#111", "#222", "#333", "#444", 403)
    // A permission failure reports reasonCode as the string "403", whereas the validation failures
    // below report "Bad Request".
    error.reasonCode should be("403")
    error.errors(0).errorMessage should include("You don't have permission")

    rest.asWaldo()
    error = updateHelpCenterBrandingColorsWithError("#000", "#111", "#222", "#333", "#444", 403)
    error.reasonCode should be("403")
    error.errors(0).errorMessage should include("You don't have permission")

    rest.asPatricia()
    error = updateHelpCenterBrandingColorsWithError("#000", "#111", "#222", "#333", "#444", 403)
    error.reasonCode should be("403")
    error.errors(0).errorMessage should include("You don't have permission")

  }

  test("Admin should get errors with invalid color hex values") {
    rest.asAshton()

    //Should return valid Hexcodes only error
    var error = updateHelpCenterBrandingColorsWithError("#123DEF", "#123deF", "#1C2f3f", "#1f2", "#4F", 400)
    error.reasonCode should be("Bad Request")
    // flatMap skips errors that have no field, and contain only checks that the named field is
    // among them, not that it is the only one.
    error.errors.flatMap(_.field) should contain("headerBadgeBGColor")
    error.errors.map(_.errorMessage) should contain("This color has invalid hex value")

    //Should return valid Hexcodes only error
    error = updateHelpCenterBrandingColorsWithError("#123DEF", "#123deF", "#4F4F", "#1f2", "#1C2f3f", 400)
    error.reasonCode should be("Bad Request")
    error.errors.flatMap(_.field) should contain("headerLinkHoverColor")
    error.errors.map(_.errorMessage) should contain("This color has invalid hex value")

    //Should return valid Hexcodes only error
    error = updateHelpCenterBrandingColorsWithError("#123DEF", "#123deF", "#1C2f3f", "#HHHHHH", "#1f2", 400)
    error.reasonCode should be("Bad Request")
    error.errors.flatMap(_.field) should contain("headerLinkHoverBGColor")
    error.errors.map(_.errorMessage) should contain("This color has invalid hex value")

    //Should return valid Hexcodes only error
    error = updateHelpCenterBrandingColorsWithError("#123DEF", "#123deF", "#1C2f3f", "#1f2", "", 400)
    error.reasonCode should be("Bad Request")
    error.errors.flatMap(_.field) should contain("headerBadgeBGColor")
    error.errors.map(_.errorMessage) should contain("This color has invalid hex value")

    //Should return valid Hexcodes only error(with null color values)
    error = updateHelpCenterBrandingColorsNullValueWithError("#123DEF", "#123deF", "#1C2f3f", "#1f2", JsNull, 400)
    error.reasonCode should be("Bad Request")
    error.errors.flatMap(_.field) should contain("headerBadgeBGColor")
    error.errors.map(_.errorMessage) should contain("This color has invalid hex value")

    //Should return valid Hexcodes only error for multiple invalid values
    error = updateHelpCenterBrandingColorsNullValueWithError("#4F", "#HHHHHH", "", "#!21212", JsNull, 400)
    error.reasonCode should be("Bad Request")
    error.errors.flatMap(_.field) should (contain("headerBGColor") and contain("headerLinkColor") and contain("headerLinkHoverColor") and contain("headerLinkHoverBGColor"))
    error.errors.map(_.errorMessage) should (contain("This color has invalid hex value") and contain("This color has invalid hex value"))
  }

}

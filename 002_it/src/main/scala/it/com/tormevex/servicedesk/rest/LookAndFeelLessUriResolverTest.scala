package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.constants.{TestConstants, UrlConstantsScala}
import com.atlassian.servicedesk.webtest.json.models.HelpCenterBrandingRestModel
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class LookAndFeelLessUriResolverTest extends ServiceDeskFunSuite
    with RestSupport with TestConstants with UrlConstantsScala with BasicTestSetup with ServiceDeskTestMatcher {

    val helpCenterBranding = "rest/servicedesk/1/servicedesk-data/help-center-theme-branding"

    // Runs after every test so the portal branding flag state set during a test does not carry
    // into the next one.
    after {
        backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.ADVANCE_PORTAL_BRANDING_PORTAL_CONTENT)
    }

    test("Help Center Branding LESS should recompile after a database change") {
        rest.asAdmin()
        //Given an HelpCenterBranding
        val firstLessResourceUrl = backdoor.webResourceBackdoorClient.getWebResourceUrl("customer", "helpcenterbranding/help-center-branding.css")
        // Baseline content fetched before the POST. The assertion passes only if the POSTed
        // branding differs from what is already stored, since identical values would compile to
        // the same CSS.
        val firstLessResource = rest.getString(firstLessResourceUrl)

        //When I POST a new Theme.
        //We check that the help-center-branding.less is compiled again after the branding is changed.
        rest.postJSON(helpCenterBranding, HelpCenterBrandingRestModel.me2json(HelpCenterBrandingRestModel("Welcome Title", "My Help Center", "#000", "#111", "#222", "#333", "#222", "#333", "123", false)))

        //Need to get the CSS resource again, and make sure that its content has changed.
        val secondLessResourceUrl = backdoor.webResourceBackdoorClient.getWebResourceUrl("customer", "helpcenterbranding/help-center-branding.css")
        // Compared as whole strings, so any change in the compiled output counts.
        val secondLessResource  = rest.getString(secondLessResourceUrl)

        //And I should see changes.
        secondLessResource should not be firstLessResource
    }
}

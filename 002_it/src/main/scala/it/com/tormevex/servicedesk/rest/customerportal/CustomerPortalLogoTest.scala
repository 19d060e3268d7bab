/*
 * Checks which logo URL the customer portal branding and portal overview responses carry,
 * depending on the REMOVE_LOGO_ROUNDNESS feature flag. Each test logs in as ashton, forces the
 * flag on or off through the backdoor, fetches a model, resets the flag and then asserts. With the
 * flag on, a portal without a custom logo has no logoUrl. With it off, that portal's URL ends in
 * portal_default_icon.png. A portal with a custom logo yields a URL ending in /image/1 either way.
 */
package it.com.tormevex.servicedesk.rest.customerportal

import com.atlassian.servicedesk.webtest.client.CustomerModelsClient
import com.atlassian.servicedesk.webtest.json.models.{BrandingResponse, ModelsResponse, PortalOverviewResponse}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.REMOVE_LOGO_ROUNDNESS
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport

/**
 * The mixed-in traits supply rest, backdoor, the portal id constants and the getBrandingModel and
 * getPortalsModel calls used below.
 */
class CustomerPortalLogoTest extends ServiceDeskFunSuite with RestSupport with ABPLicenseEnabledData with ServiceDeskDataRestore with ServiceDeskTestMatcher with CustomerModelsClient {

  test("No default logo is returned if no customized logo") {

    // given
    rest.as("ashton")
    // Forcing the flag on is why this portal returns None rather than the default icon URL; the
    // next test differs only in this line.
    backdoor.sdFeatureControl.forceEnableSDFeature(REMOVE_LOGO_ROUNDNESS)

    // when
    val model: ModelsResponse = getBrandingModel(ONE_PORTAL_ID)
    // Option.get throws if the response has no branding section, which fails the test.
    val brandingResponse: BrandingResponse = model.branding.get

    // cleanup
    backdoor.sdFeatureControl.resetSDFeatureFlagState(REMOVE_LOGO_ROUNDNESS)

    // then
    brandingResponse.logoUrl should be(None)
  }

  test("Portal default logo is returned if no customized logo and 'remove round logo' is off") {

    // given
    rest.as("ashton")
    backdoor.sdFeatureControl.forceDisableSDFeature(REMOVE_LOGO_ROUNDNESS)

    // when
    val model: ModelsResponse = getBrandingModel(ONE_PORTAL_ID)
    // The flag is reset after the fetch and before the assertions, so a failing assertion cannot
    // leave it forced for later tests.
    val brandingResponse: BrandingResponse = model.branding.get

    // cleanup
    backdoor.sdFeatureControl.resetSDFeatureFlagState(REMOVE_LOGO_ROUNDNESS)

    // then
    brandingResponse.logoUrl.get should endWith("portal_default_icon.png")
  }

  // KUDOS_PORTAL_ID's portal has a custom logo, so its URL ends in /image/1 whether the flag is on
  // or off, as this test and the next show.
  test("Portal customized logo is returned") {

    // given
    rest.as("ashton")
    backdoor.sdFeatureControl.forceEnableSDFeature(REMOVE_LOGO_ROUNDNESS)

    // when
    val model: ModelsResponse = getBrandingModel(KUDOS_PORTAL_ID)
    val brandingResponse: BrandingResponse = model.branding.get

    // cleanup
    backdoor.sdFeatureControl.resetSDFeatureFlagState(REMOVE_LOGO_ROUNDNESS)

    // then
    brandingResponse.logoUrl.get should endWith("/image/1")
  }

  test("Portal customized logo is returned if 'remove round logo' is off'") {

    // given
    rest.as("ashton")
    backdoor.sdFeatureControl.forceDisableSDFeature(REMOVE_LOGO_ROUNDNESS)

    // when
    val model: ModelsResponse = getBrandingModel(KUDOS_PORTAL_ID)
    val brandingResponse: BrandingResponse = model.branding.get

    // cleanup
    backdoor.sdFeatureControl.resetSDFeatureFlagState(REMOVE_LOGO_ROUNDNESS)

    // then
    brandingResponse.logoUrl.get should endWith("/image/1")
  }

  test("Portals overview logo is returned correctly when 'remove round logo' is on'") {

    // given
    rest.as("ashton")
    backdoor.sdFeatureControl.forceEnableSDFeature(REMOVE_LOGO_ROUNDNESS)

    // when
    val model: ModelsResponse = getPortalsModel()
    // The assertions read this sequence by position, so they rely on the portals arriving in a
    // fixed order: index 0 has the custom logo and index 1 does not.
    val portalPreviews: Seq[PortalOverviewResponse] = model.portals.get

    // cleanup
    backdoor.sdFeatureControl.resetSDFeatureFlagState(REMOVE_LOGO_ROUNDNESS)

    // then
    portalPreviews(0).logoUrl.get should endWith("/image/1")
    portalPreviews(1).logoUrl should be(None)
  }

  test("Portals overview logo is returned correctly when 'remove round logo' is off'") {

    // given
    rest.as("ashton")
    backdoor.sdFeatureControl.forceDisableSDFeature(REMOVE_LOGO_ROUNDNESS)

    // when
    val model: ModelsResponse = getPortalsModel()
    val portalPreviews: Seq[PortalOverviewResponse] = model.portals.get

    // cleanup
    backdoor.sdFeatureControl.resetSDFeatureFlagState(REMOVE_LOGO_ROUNDNESS)

    // then
    portalPreviews(0).logoUrl.get should endWith("/image/1")
    // With the flag off, the portal without a custom logo falls back to the default icon URL.
    portalPreviews(1).logoUrl.get should endWith("portal_default_icon.png")
  }

}

/*
 * Integration tests for a REST lookup that turns a search keyword into either a Confluence
 * knowledge-base search URL or an error reason key for the shared portal. Each test sets up app
 * links, KB links or permissions as admin, then queries as Ronald and checks the returned URL or
 * the key's suffix. The before and after hooks control the SHARED_PORTALS_KB_SEARCH flag around
 * every test, and all tests are currently registered as ignored.
 */
package it.com.tormevex.servicedesk.rest

import java.net.URLEncoder

import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.servicedesk.webtest.client.jira.ApplicationLinkClient
import com.atlassian.servicedesk.webtest.client.{KBLinkClient, KbSearchBackdoorClient}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.SHARED_PORTALS_KB_SEARCH
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}

class SharedPortalConfluenceKnowledgeBaseResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher with ApplicationLinkClient with KBLinkClient with KbSearchBackdoorClient with ABPLicenseEnabledData with ServiceDeskDataRestore with TestConstants {

  // The flag must be on first, or every lookup would end in FeatureNotEnabledError instead of the
  // case each test targets.
  before {
    backdoor.sdFeatureControl.enableSDFeature(SHARED_PORTALS_KB_SEARCH)
  }

  // Resetting, rather than disabling, returns the flag to its prior state after the forced changes
  // some tests make.
  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SHARED_PORTALS_KB_SEARCH)
  }

  ignore("Under dark feature") {
    // Forcing the flag off overrides the before hook, so the lookup fails with
    // FeatureNotEnabledError.
    backdoor.sdFeatureControl.forceDisableSDFeature(SHARED_PORTALS_KB_SEARCH)
    rest.asRonald()
    getSearchUrlOrErrorReasonKey("random keyword") should endWith("FeatureNotEnabledError$")

    backdoor.sdFeatureControl.forceEnableSDFeature(SHARED_PORTALS_KB_SEARCH)
  }

  ignore("No KB link configured") {
    rest.asRonald()
    // The error depends on how far setup got: with no Confluence app link the key ends in
    // MissingAppLink, and with a link but no KB link it ends in ConfluenceKBLinkNotFound.
    getSearchUrlOrErrorReasonKey("random keyword") should endWith("MissingAppLink$")

    rest.asAdmin()
    val linkId = createDummyConfluenceAppLinkAndReturnLinkId("dummy connie", "http://localhost/connie", isPrimary = true, isSystem = false)
    rest.asRonald()
    getSearchUrlOrErrorReasonKey("random keyword") should endWith("ConfluenceKBLinkNotFound$")

    rest.asAdmin()
    deleteDummyAppLink(linkId)
  }

  ignore("No portal access") {
    val role = backdoor.projectRole().get(KUDOS_KEY, USER_ROLE_NAME)
    // Taking BROWSE_PROJECTS away from the user role in the Kudos scheme removes Ronald's portal
    // access, and the test grants it back at the end.
    backdoor.permissionSchemes2().removeProjectRolePermission(KUDOS_PERMISSION_SCHEME_ID, ProjectPermissions.BROWSE_PROJECTS, role.id)

    rest.asAdmin()
    val linkId = createDummyConfluenceAppLinkAndReturnLinkId("dummy connie", "http://localhost/connie", isPrimary = true, isSystem = false)

    rest.asRonald()
    getSearchUrlOrErrorReasonKey("random keyword") should endWith("NoPermission$")

    backdoor.permissionSchemes2().addProjectRolePermission(KUDOS_PERMISSION_SCHEME_ID, ProjectPermissions.BROWSE_PROJECTS, role.id)
    rest.asAdmin()
    deleteDummyAppLink(linkId)
  }

  ignore("Use primary link if possible, otherwise use first link") {
    rest.asAdmin()
    val primaryApplinkId = createDummyConfluenceAppLinkAndReturnLinkId("dummy connie", "http://localhost.primary/connie", isPrimary = true, isSystem = false)
    createKBLink(KUDOS_KEY, primaryApplinkId, "spaceprimary", "Connie", "http://localhost.primary/connie", "spaceprimary", "http://localhost.primary/connie/space/spaceprimary")

    val secondaryApplinkId = createDummyConfluenceAppLinkAndReturnLinkId("dummy connie", "http://localhost.secondary/connie", isPrimary = false, isSystem = false)
    createKBLink(ONE_KEY, secondaryApplinkId, "spacesecondary", "Connie", "http://localhost.secondary/connie", "spacesecondary", "http://localhost.secondary/connie/space/spacesecondary")

    val role = backdoor.projectRole().get(ONE_KEY, USER_ROLE_NAME)
    backdoor.permissionSchemes2().addProjectRolePermission(ONE_PERMISSION_SCHEME_ID, ProjectPermissions.BROWSE_PROJECTS, role.id)
    // Adding Ronald as a customer of ONE gives him access to both projects' KB links.
    backdoor.projectRole().addActors(ONE_KEY, CUSTOMERS_ROLE_NAME, null, RONALD)

    rest.asRonald()
    // The primary app link wins, so only its space appears, giving "random keyword AND
    // (spacekey:spaceprimary)" URL-encoded with CHAR_ENCODING.
    getSearchUrlOrErrorReasonKey("random keyword") should be(s"http://localhost.primary/connie/rest/knowledge-base/1.0/search?type=page&queryString=${URLEncoder.encode("random keyword AND (spacekey:spaceprimary)", CHAR_ENCODING)}")

    rest.asAdmin()
    // Moving Kudos's KB link onto the secondary app link leaves no primary link in use, so the
    // first link is chosen.
    updateKBLink(KUDOS_KEY, secondaryApplinkId, "spaceprimary", "Connie", "http://localhost.secondary/connie", "spaceprimary", "http://localhost.secondary/connie/space/spacesecondary")

    rest.asRonald()
    // Both KB links now share the secondary app link, so their spaces are joined with OR in the
    // query.
    getSearchUrlOrErrorReasonKey("random keyword") should be(s"http://localhost.secondary/connie/rest/knowledge-base/1.0/search?type=page&queryString=${URLEncoder.encode("random keyword AND (spacekey:spaceprimary OR spacekey:spacesecondary)", CHAR_ENCODING)}")
  }
}

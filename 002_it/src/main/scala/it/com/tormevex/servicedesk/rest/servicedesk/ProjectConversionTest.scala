/*
 * Integration tests that switch the KUDOS test project between the service_desk and business
 * project types through the backdoor client, then check the result. The first test checks that the
 * service desk becomes accessible after converting to service_desk and inaccessible after
 * converting back. The second test records the permission scheme after a first conversion and
 * expects the same scheme after a business round trip. Each test starts by switching its clients
 * to admin.
 */
package it.com.tormevex.servicedesk.rest.servicedesk

import com.atlassian.jira.project.`type`.ProjectTypeKey
import com.atlassian.servicedesk.webtest.client.{MisconfigurationClient, ServiceDeskAdminClient}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.KudosTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

/**
 * JUnitRunner lets a JUnit-based build run these ScalaTest tests.
 */
@RunWith(classOf[JUnitRunner])
class ProjectConversionTest
    extends ServiceDeskFunSuite
    with ServiceDeskDataRestore
    with RestSupport
    with ServiceDeskAdminClient
    with MisconfigurationClient
    with KudosTestData
    with ServiceDeskTestMatcher
    with ServiceDeskTestUtil {

  test("Converting a project to Service Desk creates a service desk, and converting from service desk disables it") {

    backdoor.sdBackdoorClient.asAdmin()

    backdoor.project.updateProjectType(KudosProjectId.toLong, new ProjectTypeKey("service_desk"))

    // The key "KUDOS" and KudosProjectId must name the same project, or this check would not
    // observe the conversion.
    val serviceDeskActive = backdoor.sdBackdoorClient.isServiceDeskAccessible("KUDOS")
    serviceDeskActive should be(true)

    backdoor.project.updateProjectType(KudosProjectId.toLong, new ProjectTypeKey("business"))

    val serviceDeskDisabled = backdoor.sdBackdoorClient.isServiceDeskAccessible("KUDOS")
    serviceDeskDisabled should be(false)
  }

  test(
    "A business project converted to Service Desk should have its scheme automatically migrated only when it is invalid") {
    backdoor.sdBackdoorClient.asAdmin()
    rest.asAdmin()

    // Convert the business project to Service Desk
    backdoor.project.updateProjectType(KudosProjectId.toLong, new ProjectTypeKey("service_desk"))
    // None means no misconfiguration was reported, so the scheme recorded next is one the first
    // conversion already left valid.
    getMisconfigurationErrors("KUDOS") should be(None)

    // Remember the now valid permission scheme
    val validSchemeId = getPermissionSchemeId("KUDOS")

    // Convert the Service Desk project back to business
    backdoor.project.updateProjectType(KudosProjectId.toLong, new ProjectTypeKey("business"))

    // Convert the business project back to Service Desk
    backdoor.project.updateProjectType(KudosProjectId.toLong, new ProjectTypeKey("service_desk"))

    // Assert that the permission scheme is still valid and was not migrated
    getPermissionSchemeId("KUDOS") should be(validSchemeId)
  }
}

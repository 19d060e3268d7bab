/*
 * Checks that a request type chosen as the email channel's default cannot be deleted. Acting as
 * project one's admin, it links incoming email to the "Get IT Help" request type, tries to delete
 * that type expecting HTTP 400, and checks both the error text and that the portal still lists
 * three request types.
 */
package it.com.tormevex.servicedesk.rest.email

import com.atlassian.servicedesk.webtest.client.RequestTypeClientScala
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import spray.json._

@RunWith(classOf[JUnitRunner])
class RequestTypeProtectionTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher with RequestTypeClientScala with BasicTestSetup {

  test("Delete request type which is currently used by Email Settings") {
    rest.as(ADMIN_FOR_PROJECT_ONE)
    val getItHelpRequestTypeId = projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId

    // This link must be made first, since it is what makes the delete below fail.
    backdoor.incomingEmailBackdoorClient.setUp(projectOneResponse.getProjectId, getItHelpRequestTypeId)

    // The id is narrowed to Int for the helper, and 400 is passed as the expected status.
    val response = deleteRequestTypeWithError(projectOneResponse.getPortalKey, getItHelpRequestTypeId.toInt, 400)

    response.asJsObject.getFields("errors").head.compactPrint should be("""[{"errorMessage":"This request type is the default request type for the email channel."}]""")
    // A count of three shows that the rejected delete removed nothing.
    getRequestTypes(projectOneResponse.getPortalKey).size should be(3)
  }
}

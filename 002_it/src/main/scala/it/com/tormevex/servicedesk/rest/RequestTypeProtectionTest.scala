/*
 * Checks that deleting a request type fails with HTTP 400 and a specific error while that type is
 * the email channel's default, and that the type remains afterwards.
 */
package it.com.tormevex.servicedesk.rest

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.client.RequestTypeClient
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.RequestTypeResponse
import spray.json._

class RequestTypeProtectionTest extends ServiceDeskFunSuite with ServiceDeskTestMatcher with RestSupport with RequestTypeClient with ServiceDeskDataRestore with BaseTestData {

  emailTest("Delete request type which is currently used by Email Settings") {
    rest.asPatricia
    val requestTypeResponse: RequestTypeResponse = createRequestType(SDPortalKey, "Shi", iconId, issueTypeId, "Four", List("General"))

    // Makes the new request type the email channel's default for the service desk, which is what
    // must block the delete below.
    backdoor.incomingEmailBackdoorClient.setUp(SDId, requestTypeResponse.id)
    val response = deleteRequestTypeWithError(SDPortalKey, requestTypeResponse.id.toInt, statusCode = 400)

    response.asJsObject.getFields("errors").head.compactPrint should be("""[{"errorMessage":"This request type is the default request type for the email channel."}]""")
    // Two request types are expected, so the refused delete removed nothing.
    getRequestTypes(SDPortalKey).size should be(2)

  }

}

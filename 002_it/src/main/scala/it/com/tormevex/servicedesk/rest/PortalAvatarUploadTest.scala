/*
 * Runs two REST checks on updating a project's portal avatar as that project's admin: a base64 PNG
 * data URI is accepted, and a plain non-image string is rejected with status 412. Mixed-in traits
 * supply the REST session, users, project key and avatar client calls.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.json.models.PortalAvatarUpdateRequest
import it.com.tormevex.servicedesk.client.PortalAvatarClient
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class PortalAvatarUploadTest extends ServiceDeskFunSuite with RestSupport with BasicTestSetup with PortalAvatarClient {

  private val imageDataURI = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAA0AAAANCAYAAABy6+R8AAAAOElEQVQoz2NgIBH8//8fwsjNzf1PDIZrgnGIASC1A6gJn1/w2oRLA0HnYdMwCAKCaE1kpQhy0h4AVz6Yhl8Qyr8AAAAASUVORK5CYII="

  test("Test update portal avatar successfully") {
    // Each test sets the acting user itself before sending its request.
    rest.as(ADMIN_FOR_PROJECT_ONE)

    val request = PortalAvatarUpdateRequest(imageDataURI)
    updatePortalAvatar(request, projectOneKey)
  }

  test("Test update portal with invalid image data will get Precondition Failed error code ") {
    rest.as(ADMIN_FOR_PROJECT_ONE)

    val request = PortalAvatarUpdateRequest("invalid")
    // The expected status, 412, is handed to the client call to compare against the response.
    updatePortalAvatarWithError(request, projectOneKey, 412)
  }
}

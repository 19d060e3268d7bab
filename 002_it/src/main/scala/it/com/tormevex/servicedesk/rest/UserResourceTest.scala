/*
 * Integration tests for the user REST resource, run as a project-one customer: one sends a profile
 * update carrying an inline PNG avatar, the other sets the customer's email notification type
 * through the backdoor and checks the REST client reads each value back. Each test binds the
 * clients to the customer with `as` before making calls.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.fugue.Option.some
import com.atlassian.servicedesk.webtest.json.models.ProfileUpdateRequest
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class UserResourceTest extends ServiceDeskFunSuite with RestSupport with BasicTestSetup with ServiceDeskTestMatcher {
  /**
   * Avatar sent as a data URI, a base64 PNG payload after the `data:image/png;base64,` prefix.
   */
  private val imageDataURI = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAA0AAAANCAYAAABy6+R8AAAAOElEQVQoz2NgIBH8//8fwsjNzf1PDIZrgnGIASC1A6gJn1/w2oRLA0HnYdMwCAKCaE1kpQhy0h4AVz6Yhl8Qyr8AAAAASUVORK5CYII="

  test("Test update profile avatar") {
    val request = new ProfileUpdateRequest("Sample Customer", "customer@example.com", "JIRA", imageDataURI)

    // Binding must come before the update so the request runs as this customer.
    userResourceClient.as(CUSTOMER_FOR_PROJECT_ONE, some(CUSTOMER_FOR_PROJECT_ONE))
    userResourceClient.updateUserProfile(request)
  }

  test("Test get email notification type") {
    rest.as(CUSTOMER_FOR_PROJECT_ONE)
    userResourceClient.as(CUSTOMER_FOR_PROJECT_ONE, some(CUSTOMER_FOR_PROJECT_ONE))
    // Setting the type via backdoor gives a known state that the REST read is checked against.
    backdoor.userProfile.changeUserNotificationType(CUSTOMER_FOR_PROJECT_ONE, "text")
    val textType = userResourceClient.getNotificationType
    textType should be(some("text"))

    // Switching to a second value shows the read follows the latest change rather than returning a
    // fixed value.
    backdoor.userProfile.changeUserNotificationType(CUSTOMER_FOR_PROJECT_ONE, "html")
    val htmlType = userResourceClient.getNotificationType
    htmlType should be(some("html"))
  }
}

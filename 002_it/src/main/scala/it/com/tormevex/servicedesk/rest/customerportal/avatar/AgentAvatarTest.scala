/*
 * Checks that an external customer in the customer portal can fetch an agent's avatar. Acting as
 * the agent, the test uploads an avatar through a profile update and reads the avatar id from the
 * returned extra-small avatar URL. It then removes the customer from jira-users and requests that
 * avatar by id as the customer.
 */
package it.com.tormevex.servicedesk.rest.customerportal.avatar

import com.atlassian.servicedesk.webtest.client.ImageClient
import com.atlassian.servicedesk.webtest.json.models.ProfileUpdateRequest
import com.atlassian.servicedesk.webtest.json.models.ProfileUpdateResponse
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.fixtures.BasicTestSetup
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class AgentAvatarTest extends ServiceDeskFunSuite with RestSupport with BasicTestSetup
  with ServiceDeskTestMatcher with ImageClient {

  test("Agent avatar display in customer portal of an external customer") {
    rest.as(AGENT_FOR_PROJECT_ONE)

    // set an avatar for the agent
    userResourceClient.as(AGENT_FOR_PROJECT_ONE, com.atlassian.fugue.Option.some(AGENT_FOR_PROJECT_ONE))
    backdoor.signupBackdoorClient.enablePublicSignUp(projectOneResponse.getProjectId.toInt)

    val request = new ProfileUpdateRequest("waldo", "waldo@example.com", "Asia/Dubai", base64EncodedAvatar)
    val jiraContextAvatarUrl = getJiraContextAvatarUrl(request)
    // The first "avatarId=" followed by digits gives the id, so a URL ending "?avatarId=10500"
    // yields "10500"; get throws if the URL has no id.
    val avatarId = "avatarId=(\\d+)".r.findFirstMatchIn(jiraContextAvatarUrl).get.group(1)

    // make the customer an external one by removing it from the jira-users group
    backdoor.usersAndGroups().removeUserFromGroup(CUSTOMER_FOR_PROJECT_ONE, "jira-users")
    rest.as(CUSTOMER_FOR_PROJECT_ONE)
    // The result is discarded, so the test passes or fails only on whether this request completes
    // without error.
    getAvatarAsString(avatarId)
  }

  private def getJiraContextAvatarUrl(request: ProfileUpdateRequest): String = {
    // right.get throws when the update returns a Left, and the cast assumes a
    // ProfileUpdateResponse.
    val response = userResourceClient.updateUserProfile(request).right.get.asInstanceOf[ProfileUpdateResponse]
    response.getAvatars.getXsmall
  }

  /**
   * Though declared below the test, this val is set while the class is constructed, which is
   * before any test body runs.
   */
  private val base64EncodedAvatar = "iVBORw0KGgoAAAANSUhEUgAAAA0AAAANCAYAAABy6+R8AAAAOElEQVQoz2NgIBH8//8fwsjNzf1PDIZrgnGIASC1A6gJn1/w2oRLA0HnYdMwCAKCaE1kpQhy0h4AVz6Yhl8Qyr8AAAAASUVORK5CYII="
}

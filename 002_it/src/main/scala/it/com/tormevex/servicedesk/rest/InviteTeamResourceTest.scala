/*
 * Integration tests for the project invite-team REST call, each run as a different user. Every
 * test first picks the caller on inviteTeamClient with as or asAnonymous, then sends an
 * InviteTeamRequest whose three arrays hold email addresses to add, users to promote and users to
 * allocate. A successful invite is checked by searching the project's agents for each invited
 * person. A refused one is checked through the Left response of inviteTeamThenReturnStatusCode and
 * its HTTP status. The test context gains one extra user that is given only the Jira users group.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.test.data.builder.impl.TestDataContextImpl
import com.atlassian.servicedesk.webtest.client.WorkloadPageClient
import com.atlassian.servicedesk.webtest.json.models.InviteTeamRequest
import com.sun.jersey.api.client.ClientResponse
import it.com.tormevex.servicedesk.category.AgentCountTests
import it.com.tormevex.servicedesk.client.AgentClient
import it.com.tormevex.servicedesk.fixtures.{ BasicTestSetup, OutgoingMailEnabled, RestSupport }
import it.com.tormevex.servicedesk.{ ServiceDeskFunSuite, ServiceDeskTestMatcher }
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
@Category(Array(classOf[AgentCountTests]))
class InviteTeamResourceTest extends ServiceDeskFunSuite
    with RestSupport with AgentClient with WorkloadPageClient with BasicTestSetup with OutgoingMailEnabled with ServiceDeskTestMatcher {

  val EXTERNAL_JIRA_USER = "extuser"

  /**
   * Extends the inherited context with EXTERNAL_JIRA_USER, whose username, password, full name and
   * email are all the same string, and adds it to JIRA_USERS_GROUP_NAME alone.
   */
  override def prepareTestContext: TestDataContextImpl = {
    val testContext: TestDataContextImpl = super.prepareTestContext

    testContext.createUser(EXTERNAL_JIRA_USER)
      .password(EXTERNAL_JIRA_USER)
      .fullName(EXTERNAL_JIRA_USER)
      .email(EXTERNAL_JIRA_USER)
      .groups(Set(JIRA_USERS_GROUP_NAME).asJava)

    testContext
  }

  test("JIRA Admin should be able to invite team to his project") {
    rest.as(ADMIN)

    inviteTeamClient.as(ADMIN, com.atlassian.fugue.Option.none[String])

    val email = "unallocated@blah.com"
    val username = "unallocated"
    val password = "Unallocated"
    // The account is created as ADMIN before the request, so its username can be named in
    // agentsToAllocate below.
    addAgent(username, password, email)

    val inviteTeamRequest = new InviteTeamRequest
    inviteTeamRequest.setAgentsToAdd(Array("blah@blah.com"))
    // One request mixes all three kinds: a new address to add, a customer and an existing agent to
    // promote, and the account created above to allocate.
    inviteTeamRequest.setAgentsToPromote(Array(CUSTOMER_FOR_PROJECT_ONE, AGENT_FOR_PROJECT_ONE))
    inviteTeamRequest.setAgentsToAllocate(Array("unallocated"))
    inviteTeamClient.inviteTeam(projectOneKey, inviteTeamRequest)

    // Each search must find exactly one match, showing that each kind of invite took effect; the
    // agent passed for promotion is not searched.
    searchAgents(projectOneKey, "blah@blah.com").total() should be(1)
    searchAgents(projectOneKey, CUSTOMER_FOR_PROJECT_ONE).total() should be(1)
    searchAgents(projectOneKey, "unallocated@blah.com").total() should be(1)

  }
  test("Project Admin should be able to invite existing agent to her project") {
    rest.as(ADMIN)
    val email = "unallocated@blah.com"
    val username = "unallocated"
    val password = "Unallocated"
    addAgent(username, password, email)

    // Only the invite client switches to the project admin; the agent above was still created
    // through rest as ADMIN.
    inviteTeamClient.as(ADMIN_FOR_PROJECT_ONE, com.atlassian.fugue.Option.none[String])
    val inviteTeamRequest = new InviteTeamRequest
    inviteTeamRequest.setAgentsToAllocate(Array("unallocated"))
    inviteTeamClient.inviteTeam(projectOneKey, inviteTeamRequest)

    searchAgents(projectOneKey, "unallocated@blah.com").total() should be(1)
  }

  test("Project Admin should not be able to invite new or non-agent user to her project") {
    inviteTeamClient.as(ADMIN_FOR_PROJECT_ONE, com.atlassian.fugue.Option.none[String])
    val inviteNewUserRequest = new InviteTeamRequest
    inviteNewUserRequest.setAgentsToAdd(Array("blah@blah.com"))
    // A Left holds the refused ClientResponse; a project admin gets 403 both for adding an unknown
    // address and, below, for promoting a customer.
    val inviteNewResponse = inviteTeamClient.inviteTeamThenReturnStatusCode(projectOneKey, inviteNewUserRequest)
    inviteNewResponse.isLeft should be(true)
    inviteNewResponse.left.get.getStatus should be(403)

    val inviteNonAgentUserRequest = new InviteTeamRequest
    inviteNonAgentUserRequest.setAgentsToPromote(Array(CUSTOMER_FOR_PROJECT_ONE))
    val invitePromoteResponse = inviteTeamClient.inviteTeamThenReturnStatusCode(projectOneKey, inviteNonAgentUserRequest)
    invitePromoteResponse.isLeft should be(true)
    invitePromoteResponse.left.get.getStatus should be(403)
  }

  test("Non-admin user should not be able to invite team to his project") {

    val inviteTeamRequest = new InviteTeamRequest
    inviteTeamRequest.setAgentsToAdd(Array("blah@blah.com"))

    // agent
    inviteTeamClient.as(AGENT_FOR_PROJECT_ONE, com.atlassian.fugue.Option.none[String])
    val agentResponse = inviteTeamClient.inviteTeamThenReturnStatusCode(projectOneKey, inviteTeamRequest)
    agentResponse.isLeft should be(true)
    agentResponse.left.get.getStatus should be(403)

    // customer
    inviteTeamClient.as(CUSTOMER_FOR_PROJECT_ONE, com.atlassian.fugue.Option.none[String])
    val customerResponse = inviteTeamClient.inviteTeamThenReturnStatusCode(projectOneKey, inviteTeamRequest)
    customerResponse.isLeft should be(true)
    // The customer and the external user get 404 rather than the 403 seen for the agent and the
    // anonymous caller.
    customerResponse.left.get.getStatus should be(404)

    // external user
    inviteTeamClient.as(EXTERNAL_JIRA_USER, com.atlassian.fugue.Option.none[String])
    val externalresponse = inviteTeamClient.inviteTeamThenReturnStatusCode(projectOneKey, inviteTeamRequest)
    externalresponse.isLeft should be(true)
    externalresponse.left.get.getStatus should be(404)

    // anonymous
    inviteTeamClient.asAnonymous()
    val anonymousResponse = inviteTeamClient.inviteTeamThenReturnStatusCode(projectOneKey, inviteTeamRequest)
    anonymousResponse.isLeft should be(true)
    anonymousResponse.left.get.getStatus should be(403)
  }
}

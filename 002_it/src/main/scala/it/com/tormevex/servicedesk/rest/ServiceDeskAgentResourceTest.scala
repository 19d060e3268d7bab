/*
 * Integration tests for the agent search REST endpoint. The first test installs a license through
 * the backdoor that matches the application-roles setting and adds 25 numbered agents. It then
 * checks that search caps the unallocated list at 20 while still reporting the full total, and
 * finally deletes those users by username. The second test signs in as several users and checks
 * the status code each one gets.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminAgentClient
import com.atlassian.servicedesk.webtest.json.models.AddAgentRequest
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.backdoor.ApplicationLicenseBackdoorClient
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport

class ServiceDeskAgentResourceTest
    extends ServiceDeskFunSuite
    with ServiceDeskWithMailSupportDataRestore
    with RestSupport
    with ServiceDeskAdminAgentClient
    with ABPLicenseEnabledData
    with ServiceDeskTestMatcher {

  /**
   * The first test installs this value unchanged through the license backdoor before it adds any
   * agents.
   */
  final private val BTF_ABP_5000_AGENTS_LICENSE =
    "AAABNQ0ODAoPeNqNkctuwjAQRff+CktdJzKBsECyVJS4UlACFaHsp2FoLRwn8gOVv68J0Nei7cr2eObce+27ByPpwmuaMDqaztLxbJxQUW/CeTQhS98+o1ntnywayxnJOu2gcUtokc+dAmslaCraXnUnRPLoTfMKFnNwyM+AiE2jhJGma2O4tceBdZQN7tAe4gCTR+TOeCRlKGqL4q2X5jQgvFaylQ53N2FRgVQc8Cp4/wkNEqQOYDRFzusiH/0iehXanHockmSrqhLrrJiXJPC1Qw26+eojYdP0zygYBk1vpP0eJ9gpi7wWy2iSkLDw63ZlXkBLC052mn8QfyTKDA4N/39Q7dt1pzDrvHY8ZYwRdfGxDT94lkpIjrYxsh+EF8V6TuvLPA0XByKOoPzF1R6URfIO4Xa+JjAsAhQqsWUmTqgbI4pFpokaXA0ltKyJewIUZfQcunSubblz19h6XTMP/felZeo=X02ff"

  /**
   * The first test expects this cap on returned unallocated agents: with 25 added, 20 come back
   * while the total still reads 25.
   */
  final private val MAX_NUMBER_OF_AGENTS = 20

  final private val AGENT_EMAIL_PREFIX = "agent_blah_thing"
  final private val agentEmail = (index: Int) => s"${AGENT_EMAIL_PREFIX}_$index@example.com"

  final private val AGENT_USERNAME_PREFIX = "agent_blah_thing"
  final private val agentUsername = (index: Int) => s"${AGENT_USERNAME_PREFIX}_$index"

  final private val AGENT_FULLNAME_PREFIX = "AGENT BLAH THING"
  final private val agentFullname = (index: Int) => s"$AGENT_FULLNAME_PREFIX $index"

  /**
   * Indices run from 1 to numberOfAgents inclusive, so zero or a negative count adds nothing.
   */
  private def addAgents(numberOfAgents: Int) =
    1.to(numberOfAgents).foreach { index =>
      addAgent(new AddAgentRequest(agentEmail(index), agentUsername(index), agentFullname(index)))
    }

  private def deleteAgents(numberOfAgents: Int) =
    1.to(numberOfAgents).foreach { index =>
      backdoor.usersAndGroups().deleteUser(agentUsername(index))
    }

  abpTest(s"searchAgents should return $MAX_NUMBER_OF_AGENTS agents at max") {
    rest.asAdmin()
    // When application roles are enabled, the license goes through the application-license client;
    // otherwise it goes through the plugin license client.
    if (backdoor.applicationRoles2().isEnabled) {
      backdoor.applicationLicenseBackdoorClient
        .updateLicense(ApplicationLicenseBackdoorClient.SERVICE_DESK_APPLICATION_KEY, BTF_ABP_5000_AGENTS_LICENSE)
    } else {
      backdoor.abpBackdoorClient.updatePluginLicense(BTF_ABP_5000_AGENTS_LICENSE)
    }

    val numberOfAgentsAdded = 25

    addAgents(numberOfAgentsAdded)

    val response = searchAgents("")
    response.unallocatedAgents.size should be (MAX_NUMBER_OF_AGENTS)
    response.totalUnallocatedAgents should be (numberOfAgentsAdded)
    response.allocatedAgents.size should be (0)
    response.totalAllocatedAgents should be (NUMBER_OF_AGENTS)

    // Cleanup runs only after every assertion above passes, because a failing assertion ends the
    // test first.
    deleteAgents(numberOfAgentsAdded)
  }

  abpTest("Only JIRA Admin (Ashton) should be able to search agents") {
    rest.asAshton()
    searchAgentsThenReturnStatusCode(ADMIN) should be (200)

    rest.asPatricia()
    searchAgentsThenReturnStatusCode(ADMIN) should be (400)

    rest.asWaldo()
    searchAgentsThenReturnStatusCode(ADMIN) should be (400)

    rest.asRonald()
    searchAgentsThenReturnStatusCode(ADMIN) should be (400)

    rest.asAnonymous()
    searchAgentsThenReturnStatusCode(ADMIN) should be (403)
  }
}

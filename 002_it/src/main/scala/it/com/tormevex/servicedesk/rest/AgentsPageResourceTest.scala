/*
 * Integration tests for agent search through the REST layer. Each test runs between a before hook,
 * which saves the current service desk application license, and an after hook, which restores it,
 * so a test may install a different license. The first test installs a replacement license and
 * creates numbered agent users. It then checks that search results are capped while the total
 * counts every match, and deletes the users. The second test checks the HTTP status that agent,
 * customer and anonymous callers get. Both are registered with ignore, so ScalaTest reports them
 * without running them.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.WorkloadPageClient
import it.com.tormevex.servicedesk.backdoor.ApplicationLicenseBackdoorClient
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class AgentsPageResourceTest extends ServiceDeskFunSuite
  with BasicTestSetup
  with RestSupport
  with WorkloadPageClient
  with ServiceDeskTestMatcher {

  private final val BTF_ABP_5000_AGENTS_LICENSE = "AAABNQ0ODAoPeNqNkctuwjAQWkc+GorzFxAMaJAoRLR9GwUSKfNta4PfEGba5iWSq80R2Zat5us6bGsvi+47KqShvxcwNGdziwLeyCoYZO/YmTUuC64+n8dfnexjrvqQOa5daVpogj+lKmqjvWxpAvRhZPNpFgNFVgKpyT+WoD0jtLCqw7C2akuAuEBW6kVa0lGFQ+PQdOZrYLoL5f0W0bUgjQwasW55H3ZVbNWb5Fp0/fdSUxJPSBVStgyxN/1prtYhePjjriErgsScsLrFQPI8Ck86+vtoJfF1nnwLDb7bbD7mN7smf8qSi3fJvHSm18ZfUzJUU718yu1EuuHYJB8V/76E9wr7aiLpjHZ3VXwXgnBkTB68rpzKypGjwu+FF0N7ExoWYY1FAyPGhHoK3U4DRrOS4Dy+KxDrNqSumBDoRluiF7zGenidVT1pqWcIkaLXBaCqgxAbgzht57t4OVFX/dhrMpf=G37cg"

  private final val MAX_NUMBER_OF_AGENTS = 20
  private final val AGENT_EMAIL_PREFIX = "agent_blah_thing"
  private final val agentEmail = (index: Int) => s"${AGENT_EMAIL_PREFIX}_$index@example.com"

  private var oldLicense: String = _

  /**
   * Creates the user, adds it as an actor in the team role on project one, then puts it in the
   * agent group.
   */
  private def addAgent(name: String): Unit = {
    backdoor.usersAndGroups.addUser(name)
    backdoor.projectRole.addActors(projectOneKey, SD_TEAM_ROLE_NAME, null, Array(name))
    backdoor.usersAndGroups.addUserToGroup(name, AGENT_USERS_GROUP_NAME)
  }

  private def addAgents(projectKey: String, numberOfAgents: Int): Unit = {
    1.to(numberOfAgents).foreach(index => {
      addAgent(agentEmail(index))
    })
  }

  /**
   * Rebuilds the same index-derived addresses, so the count must equal the one given to addAgents.
   */
  private def deleteAgents(numberOfAgents: Int): Unit = {
    1.to(numberOfAgents).foreach(index => {
      backdoor.usersAndGroups.deleteUser(agentEmail(index))
    })
  }

  before {
    oldLicense = backdoor.applicationLicenseBackdoorClient.getLicense(ApplicationLicenseBackdoorClient.SERVICE_DESK_APPLICATION_KEY)
  }

  after {
    backdoor.applicationLicenseBackdoorClient.updateLicense(ApplicationLicenseBackdoorClient.SERVICE_DESK_APPLICATION_KEY, oldLicense)
  }

  ignore(s"searchAgents should return $MAX_NUMBER_OF_AGENTS agents at max"){
    rest.as(ADMIN)
    backdoor.applicationLicenseBackdoorClient.updateLicense(ApplicationLicenseBackdoorClient.SERVICE_DESK_APPLICATION_KEY, BTF_ABP_5000_AGENTS_LICENSE)

    val numberOfAgentsAdded = 25
    addAgents(projectOneKey, numberOfAgentsAdded)

    val response = searchAgents(projectOneKey, AGENT_EMAIL_PREFIX)

    // With 25 agents added, results hold 20 while total still reports 25.
    response.results().size() should be(MAX_NUMBER_OF_AGENTS)
    response.total() should be(numberOfAgentsAdded)

    deleteAgents(numberOfAgentsAdded)
  }

  ignore("Only Agents should be able to search agents"){
    rest.as(AGENT_FOR_PROJECT_ONE)
    searchAgentsThenReturnStatusCode(projectOneKey, ADMIN) should be (200)

    rest.as(CUSTOMER_FOR_PROJECT_ONE)
    searchAgentsThenReturnStatusCode(projectOneKey, ADMIN) should be (404)

    rest.asAnonymous()
    searchAgentsThenReturnStatusCode(projectOneKey, ADMIN) should be (403)
  }

}

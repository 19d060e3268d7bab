/*
 * Webdriver tests for the agents page of a service desk project, run under the data and licence
 * set up by the mixed-in traits. Each test first creates users, groups, role members or issues
 * through the backdoor, then logs in as an admin or as Patricia and checks the agents list shown
 * on the page. The before and after hooks switch a site-wide dark feature on around every test.
 * The invite test also follows the emailed invitation link, sets a password and checks that the
 * new agent can log in.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.admin.AgentSetPasswordPage
import com.atlassian.jira.pageobjects.navigator.AgnosticIssueNavigator
import com.atlassian.servicedesk.agent.queues.QueuesPage
import com.atlassian.servicedesk.agent.roles.AgentsRolePage
import com.atlassian.servicedesk.agent.workload.WorkloadPage
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite, ServiceDeskWithMailSupportDataRestore}
import org.apache.commons.lang.RandomStringUtils
import org.jsoup.Jsoup
import org.openqa.selenium.By
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestABPPeopleAgents extends ServiceDeskFunSuite with ServiceDeskWithMailSupportDataRestore with ServiceDeskWebDriverSupport with FailedTestScreenShot with ABPLicenseEnabledData {
  before {
    backdoor.darkFeatures().enableForSite("sd.renaissance.project.ui.enabled")
  }

  // Turning the site-wide flag off again keeps it from carrying into tests that run after this
  // suite.
  after {
    backdoor.darkFeatures().disableForSite("sd.renaissance.project.ui.enabled")
  }

  abpTest("Ashton promote user to agent") {
    val agentsPage = login(ADMIN, ADMIN, classOf[AgentsRolePage], KUDOS_KEY)
    // The starting list is checked first, so the strict comparison after the promotion only has to
    // account for the one appended name.
    agentsPage.getAgents shouldEventually be(AGENTS_WITH_FULL_NAME)

    agentsPage.promoteUserToAgent(RONALD_FULL_NAME)
    agentsPage.getAgents should be(AGENTS_WITH_FULL_NAME ++ List(RONALD_FULL_NAME))
  }

  abpTest("Ashton should be able to update allocation") {
    // Waldo must be in the agent licence group before his allocation can be updated and he can
    // appear in the agents list.
    backdoor.usersAndGroups().addUserToGroup(WALDO, AGENT_LICENSE_GROUP_NAME)

    val agentsPage = login(ADMIN, ADMIN, classOf[AgentsRolePage], ONE_KEY)
    agentsPage.getAgents shouldEventually be(AGENTS_WITH_FULL_NAME)

    agentsPage.updateAllocation(WALDO_FULL_NAME)
    agentsPage.getAgents should be(AGENTS_WITH_FULL_NAME ++ List(WALDO_FULL_NAME))
  }

  abpTest("Patricia should not be able to update allocation to a project she does not have admin permission for") {
    // Patricia is bound to the workload page rather than the roles page, and the check is that no
    // add-agent dialog exists there.
    val agentsPage = login(PATRICIA, PATRICIA, classOf[WorkloadPage], ONE_KEY)

    agentsPage.getAgents shouldEventually be(AGENTS_WITH_FULL_NAME)

    (agentsPage.container.find(By.className("add-agent-dialog")).isPresent) should be(false)
  }

  abpTest("Patricia should be able to update allocation to a project she has admin permission for") {
    backdoor.usersAndGroups().addUserToGroup(WALDO, AGENT_LICENSE_GROUP_NAME)
    // Making Patricia a project admin of ONE_KEY is the only setup that differs from the previous
    // test, so it is what allows the update.
    backdoor.projectRole().addActors(ONE_KEY, ADMIN_ROLE_NAME, null, List(PATRICIA).toArray)

    val agentsPage = login(PATRICIA, PATRICIA, classOf[AgentsRolePage], ONE_KEY)

    agentsPage.getAgents shouldEventually be(AGENTS_WITH_FULL_NAME)

    agentsPage.updateAllocation(WALDO_FULL_NAME)
    agentsPage.getAgents should be(AGENTS_WITH_FULL_NAME ++ List(WALDO_FULL_NAME))
  }

  abpTest("Ashton invite new agent") {
    val agentFullname = "A different name"
    val agentEmail = "invited.agent@mail.example"
    val agentsPage = login(ADMIN, ADMIN, classOf[AgentsRolePage], KUDOS_KEY)
    agentsPage.getAgents shouldEventually be(AGENTS_WITH_FULL_NAME)
    agentsPage.inviteAnAgent(agentEmail)

    // Until the invited agent sets a full name, the list shows the email address.
    agentsPage.getAgents() shouldEventually be(AGENTS_WITH_FULL_NAME ++ List(agentEmail))
    flushQueue()
    val content = getMailContent(mailService.waitAndGetReceivedMessage())
    val email = Jsoup.parse(content.toString)
    // The first element with the invitation-link class in the parsed mail gives the URL to follow.
    val invitationLink = email.getElementsByClass("js-invitation-link").get(0).attr("href")
    product.logout()
    product.getTester.gotoUrl(invitationLink)
    val setPasswordPage: AgentSetPasswordPage = product.getPageBinder.bind(classOf[AgentSetPasswordPage], KUDOS_KEY)
    // The suffix adds an uppercase letter and a symbol to the random part
    val randomPass = RandomStringUtils.randomAlphanumeric(8) + "U$"
    // The full name entered here replaces the email address in the agents list checked below.
    setPasswordPage.bindElements().submitPasswordWithFullname(randomPass, agentFullname)

    // Binding the queues page confirms that submitting the password form signed the new agent in.
    product.getPageBinder.bind(classOf[QueuesPage], KUDOS_KEY)
    product.logout()
    val agentsPageAfterUpdated = login(ADMIN, ADMIN, classOf[AgentsRolePage], KUDOS_KEY)
    agentsPageAfterUpdated.getAgents() shouldEventually be(AGENTS_WITH_FULL_NAME ++ List(agentFullname))

    //verify that newly created agent can login
    product.logout()
    login(agentEmail, randomPass, classOf[QueuesPage],KUDOS_KEY)
  }

  abpTest("Agent workload counts and links are correct") {
    // Ashton gets three issues, admin gets one
    backdoor.issues().createIssue(ONE_KEY, "Here is an issue", ASHTON)
    backdoor.issues().createIssue(ONE_KEY, "You've got issues", ASHTON)
    backdoor.issues().createIssue(ONE_KEY, "I am a duck", ADMIN)
    backdoor.issues().createIssue(ONE_KEY, "Deeble deeble deebly deeble", ASHTON)

    val agentsPage = login(ADMIN, ADMIN, classOf[AgentsRolePage], ONE_KEY)
    // The expected order is Ashton, then admin, then Patricia.
    agentsPage.getAgents() shouldEventually be(List(ASHTON_FULL_NAME, ADMIN_FULL_NAME, PATRICIA_FULL_NAME))

    agentsPage.getProgressCountForAgent(ASHTON) shouldEventually be(3)
    agentsPage.getProgressCountForAgent(ADMIN) shouldEventually be(1)
    // Patricia was given no issues, so her count must be zero, not missing.
    agentsPage.getProgressCountForAgent(PATRICIA) shouldEventually be(0)

    val url = agentsPage.getAgentWorkloadLink(ADMIN)
    product.getTester.gotoUrl(url)
    // Binding the issue navigator proves that the workload link opens an issue search.
    product.getPageBinder.bind(classOf[AgnosticIssueNavigator])
  }
}

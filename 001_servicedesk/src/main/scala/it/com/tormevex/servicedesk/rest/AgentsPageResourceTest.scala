/*
 * Integration tests for the agent search used by the workload page, checked with pagination turned
 * off and on. Each test switches the user to admin, installs a test license, sets the paginator
 * feature flag and the page properties, then adds numbered agents whose emails share one prefix.
 * It then searches by that prefix and checks the result count, page number, page size, page range
 * and total. The before and after hooks save and restore the license, page properties and feature
 * flag, so no test depends on the one before it.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.WorkloadPageClient
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}

/**
 * The JUnit runner lets JUnit-based build tooling discover and run this ScalaTest suite.
 */
@RunWith(classOf[JUnitRunner])
class AgentsPageResourceTest extends ServiceDeskFunSuite with BasicTestSetup with RestSupport with ServiceDeskTestMatcher {

  /**
   * This license string is installed before agents are added in each paging test and is replaced
   * by the saved license after each test.
   */
  private final val BTF_ABP_5000_AGENTS_LICENSE = "AAABNQ0ODAoPeNqNkctuwjAQIzz+ZcedOwMEcUFlQIT6IrINKcEof9OnBHvj8yGBs35X1Ukl4lt1fMnqi+73TwHqslrlLEmkysJxmDfBUG/KnKHwI99+x2useybajwmIEr8aeGcqbg+sEznkiIslLqKfAQRxRzUMTlRobG+StM7tdPHhy4Q5fxdWzSDM1bKk2wWLE+MYlPOwQXiN4o1F1qQkyZvnmU04N0JMyUTx4Dl2/vfJZdCKHUZRgfvcY/1ivdEziBdcbxSfqwDusKqQCLR7Ud61+rwyBtP1orlBIr2exU1rO2ajf5pGf6lTeCJl61DdHlRUM911bt1AaoEBQL3H/05E5bs2duIvxPJ4ZHeQiwQgFO43gnzKhoBrrl+AT0U2HbrUVO7MIuBTtJtL8O8NOoSY2Fw+UhMvUePiaMStZqqrV5gApupnRD2tiLnYcjMYDuThnjOmgqvs60k2XTMD/gltAjg=B31pu"
  /**
   * This is the result cap expected from searchAgents when pagination is off, even if more agents
   * match.
   */
  private final val MAX_NUMBER_OF_AGENTS = 20
  private final val BLOCK_SIZE = 2
  private final val DEFAULT_PAGE_NUMBER = 1
  private final val PAGE_RANGE = 3
  private final val EXTRA_AGENTS = 1
  private final val AGENT_EMAIL_PREFIX = "agent_blah_thing"

  // all agent emails share the prefix so that searching for it finds every added agent
  private final val agentEmail = (index: Int) => s"${AGENT_EMAIL_PREFIX}_${index}@example.com"

  val workloadPageClient: WorkloadPageClient = new WorkloadPageClient(environmentData)
  val propertiesBackdoor = backdoor.sdGlobalPropertiesBackdoor()
  /**
   * This holds the license that was active before each test, so the after hook can put it back.
   */
  private var oldLicense: String = _

  before {
    oldLicense = backdoor.applicationLicenseBackdoorClient.getLicense("jira-servicedesk")
  }

  /**
   * @param perPage the number of agents per page
   * @param pageRange the number of pages in one page range
   */
  private def updatePageProperties(perPage: Option[Long] = None, pageRange: Option[Long] = None): Unit = {
    // The properties backdoor must act as admin before it writes settings.
    propertiesBackdoor.asAdmin()
    // A setting whose option is None is left unchanged.
    if (perPage.isDefined) {
      propertiesBackdoor.setAgentPerPage(perPage.get)
    }
    if (pageRange.isDefined) {
      propertiesBackdoor.setAgentMaximumPageRange(pageRange.get)
    }
  }

  // This runs after every test and undoes the page size, page range, license and feature flag set
  // by that test.
  after {
    propertiesBackdoor.asAdmin()
    propertiesBackdoor.resetAgentPerPage()
    propertiesBackdoor.resetAgentMaximumPageRange()
    backdoor.applicationLicenseBackdoorClient.updateLicense("jira-servicedesk", oldLicense)
    backdoor.darkFeatures.resetForSite(SDIntegrationTestFeatureFlags.WORKLOAD_REPORT_PAGINATOR);
  }

  /**
   * Asserts the searchAgents response for the given page against the expected result count,
   * page number and total, with 2 results per page and a page range of 3.
   */
  private def assertCorrectPagingResponse(resultsSize:Integer, pageNumber:Integer, totalSearched:Integer):Unit = {
    // The same prefix search is sent again, but for the given page number.
    val response = workloadPageClient.searchAgents(projectOneKey, AGENT_EMAIL_PREFIX, pageNumber)
    response.getResults.size should be(resultsSize)
    response.getPageNumber should be(pageNumber)
    // The fixed 2 and 3 match BLOCK_SIZE and PAGE_RANGE, so this helper is valid only after
    // updatePageProperties has set those values.
    response.getResultsPerPage should be(2)
    response.getPageRange should be(3)
    response.getTotal should be(totalSearched)
  }

  private def addAgent(name: String): Unit = {
    // A user becomes an agent in three steps: the user is created, added to the service desk team
    // role in project one, and added to the agent users group.
    backdoor.usersAndGroups.addUser(name)
    backdoor.projectRole.addActors(projectOneKey, SD_TEAM_ROLE_NAME, null, name)
    backdoor.usersAndGroups.addUserToGroup(name, AGENT_USERS_GROUP_NAME)
  }

  private def addAgents(projectKey: String, numberOfAgents: Int): Unit =
    // The indices run from 1 to numberOfAgents inclusive, so 3 gives the emails ending _1, _2 and
    // _3, and 0 adds no agents at all. Only projectOneKey is used by addAgent.
    1.to(numberOfAgents).foreach { index => addAgent(agentEmail(index)) }

  private def deleteAgents(numberOfAgents: Int): Unit =
    // This rebuilds the same emails as addAgents, so it must be passed the same count to remove
    // every added user.
    1.to(numberOfAgents).foreach { index => backdoor.usersAndGroups.deleteUser(agentEmail(index)) }

  test ("searchAgents should return 20 agents at max when agent pagination off") {
    rest as ADMIN
    workloadPageClient.asAdmin
    // With the paginator flag off, the search returns at most MAX_NUMBER_OF_AGENTS results and no
    // page is asked for.
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.WORKLOAD_REPORT_PAGINATOR)
    backdoor.applicationLicenseBackdoorClient.updateLicense("jira-servicedesk", BTF_ABP_5000_AGENTS_LICENSE)
    // Add more than the max number of agents to search for
    val numberOfAgentsAdded: Int = 25
    addAgents(projectOneKey, numberOfAgentsAdded)
    val response = workloadPageClient.searchAgents(projectOneKey, AGENT_EMAIL_PREFIX)

    /**
     * Page range, Pagination, No of agents added, No of agents fetched
     * Off                  25        20
     */
    // Assert response with pagination switched off
    response.getResults.size should be(MAX_NUMBER_OF_AGENTS)
    // The total counts every match, so 25 agents give 20 results but a total of 25.
    response.getTotal should be(numberOfAgentsAdded)

    // Cleanup
    deleteAgents(numberOfAgentsAdded)
  }

  test("searchAgents should page 1 agents on 1 page when block size is 2 and agent pagination on") {
    rest as ADMIN
    workloadPageClient.asAdmin
    backdoor.applicationLicenseBackdoorClient.updateLicense("jira-servicedesk", BTF_ABP_5000_AGENTS_LICENSE)
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.WORKLOAD_REPORT_PAGINATOR)
    // The page size is set to 2 and the page range to 3. The assertions that follow, and
    // assertCorrectPagingResponse, rely on these values.
    updatePageProperties(perPage = Some(BLOCK_SIZE), pageRange = Some(PAGE_RANGE))
    val numberOfAgentsAdded: Int = 1
    addAgents(projectOneKey, numberOfAgentsAdded)
    val response = workloadPageClient.searchAgents(projectOneKey, AGENT_EMAIL_PREFIX)

    // Assert response with pagination switched on
    response.getResults.size should be(1)
    // A search without a page number is expected to return page 1.
    response.getPageNumber should be(DEFAULT_PAGE_NUMBER)
    response.getResultsPerPage should be(BLOCK_SIZE)
    response.getPageRange should be(PAGE_RANGE)
    response.getTotal should be(numberOfAgentsAdded)

    // Assert the entire response
    assertCorrectPagingResponse(1, DEFAULT_PAGE_NUMBER, numberOfAgentsAdded)
    // There should be no results on requests to other pages
    assertCorrectPagingResponse(0, 2, numberOfAgentsAdded)
    // A page far beyond the last one still returns an empty result with the real total, and no
    // error.
    assertCorrectPagingResponse(0, 10, numberOfAgentsAdded)

    // Cleanup
    deleteAgents(numberOfAgentsAdded)
  }

  test("searchAgents should page 3 agents on 2 pages when block size is 2 and agent pagination on") {
    rest as ADMIN
    workloadPageClient.asAdmin
    backdoor.applicationLicenseBackdoorClient.updateLicense("jira-servicedesk", BTF_ABP_5000_AGENTS_LICENSE)
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.WORKLOAD_REPORT_PAGINATOR)
    updatePageProperties(perPage = Some(BLOCK_SIZE), pageRange = Some(PAGE_RANGE))
    val numberOfAgentsAdded: Int = 3
    addAgents(projectOneKey, numberOfAgentsAdded)
    val response = workloadPageClient.searchAgents(projectOneKey, AGENT_EMAIL_PREFIX)

    // Assert response with pagination switched on
    response.getResults.size should be(2)
    response.getPageNumber should be(DEFAULT_PAGE_NUMBER)
    response.getResultsPerPage should be(BLOCK_SIZE)
    response.getPageRange should be(PAGE_RANGE)
    response.getTotal should be(numberOfAgentsAdded)
    // Assert the entire response
    assertCorrectPagingResponse(2, DEFAULT_PAGE_NUMBER, numberOfAgentsAdded)
    val pageNumberTwo = DEFAULT_PAGE_NUMBER + 1
    // 3 agents at 2 per page give 2 results on page 1 and 1 result on page 2, so page 3 is empty.
    assertCorrectPagingResponse(1, pageNumberTwo, numberOfAgentsAdded)
    // There should be no results on requests to other pages
    assertCorrectPagingResponse(0, pageNumberTwo + 1, numberOfAgentsAdded)

    // Cleanup
    deleteAgents(numberOfAgentsAdded)
  }

  test("searchAgents should page 10 agents on 5 pages when block size is 2 and agent pagination on") {
    rest as ADMIN
    workloadPageClient.asAdmin
    backdoor.applicationLicenseBackdoorClient.updateLicense("jira-servicedesk", BTF_ABP_5000_AGENTS_LICENSE)
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.WORKLOAD_REPORT_PAGINATOR)
    updatePageProperties(perPage = Some(BLOCK_SIZE), pageRange = Some(PAGE_RANGE))
    val numberOfAgentsAdded: Int = 10
    addAgents(projectOneKey, numberOfAgentsAdded)
    // 10 agents at 2 per page give exactly 5 full pages.
    val response = workloadPageClient.searchAgents(projectOneKey, AGENT_EMAIL_PREFIX)

    // Assert response with pagination switched on
    response.getResults.size should be(BLOCK_SIZE)
    response.getPageNumber should be(DEFAULT_PAGE_NUMBER)
    response.getResultsPerPage should be(BLOCK_SIZE)
    response.getPageRange should be(PAGE_RANGE)
    response.getTotal should be(numberOfAgentsAdded)
    // Assert the entire response
    assertCorrectPagingResponse(2, DEFAULT_PAGE_NUMBER, numberOfAgentsAdded)
    assertCorrectPagingResponse(2, DEFAULT_PAGE_NUMBER + 1, numberOfAgentsAdded)
    assertCorrectPagingResponse(2, DEFAULT_PAGE_NUMBER + 2, numberOfAgentsAdded)
    assertCorrectPagingResponse(2, DEFAULT_PAGE_NUMBER + 3, numberOfAgentsAdded)
    assertCorrectPagingResponse(2, DEFAULT_PAGE_NUMBER + 4, numberOfAgentsAdded)
    // There should be no results on requests to other pages
    assertCorrectPagingResponse(0, DEFAULT_PAGE_NUMBER + 5, numberOfAgentsAdded)

    // Cleanup
    deleteAgents(numberOfAgentsAdded)
  }

  test("Only Admins and Agents should be able to search agents") {
    workloadPageClient.asAdmin
    // ADMIN is used here as the search text. Both the admin search and the agent search are
    // expected to succeed.
    workloadPageClient.searchAgents(projectOneKey, ADMIN)
    workloadPageClient.as(AGENT_FOR_PROJECT_ONE)
    workloadPageClient.searchAgents(projectOneKey, ADMIN)
    workloadPageClient.as(CUSTOMER_FOR_PROJECT_ONE)
    // A customer of the project gets a 404, not a 403.
    workloadPageClient.searchAgentsWithError(projectOneKey, ADMIN, 404)
    workloadPageClient.asAnonymous()
    // Should return 403 because it requires the user to be logged in to view the error result
    val errorMessage = workloadPageClient.searchAgentsWithErrorMessage(projectOneKey, ADMIN, 403)
    errorMessage should be("Client must be authenticated to access this resource.")
  }
}

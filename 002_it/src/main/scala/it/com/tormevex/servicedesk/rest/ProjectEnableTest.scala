/*
 * Integration tests that fetch a service desk project's queues over REST and compare them with
 * expected queue responses. Before each test the Kudos service desk data is restored. The first
 * test reads the Kudos project's four queues, and the second creates a new project and reads the
 * four queues it is given.
 */
package it.com.tormevex.servicedesk.rest
import com.atlassian.servicedesk.webtest.client.{GettingStartedClient, QueueClient, ServiceDeskAdminClient}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.json.models._
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.constants.QueuesConstants
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.KudosTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.matchers.ServiceDeskModelMatchers._

class ProjectEnableTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher with TestConstants
  with ServiceDeskAdminClient with KudosTestData with ServiceDeskDataRestore with QueuesConstants with QueueClient
  with GettingStartedClient {
  // Running this before every test means both tests start from the same restored Kudos data.
  before {
    setupKudosServiceDesk
  }

  test("Basic Enablement") {
    // The request uses kudosKey, but every expected queue below carries renamedKudosKey.
    rest.asPatricia

    val queues = getQueues(kudosKey)

    withClue("We should get some queue info back : ") {
      queues.length should equal(4)
    }

    // Read once through the backdoor and shared by all four expected queues.
    val defaultColumns = defaultKudosQueueColumns(backdoor)

    // The second-to-last argument runs from 0 to 3, matching each queue's index in the returned
    // list.
    queues(0) should beLike(QueueResponse(-1, renamedKudosKey, Q1Name, Q1JqlForExistingProject, Q1CJqlForExistingProject(renamedKudosKey), 0, 0, defaultColumns))
    queues(1) should beLike(QueueResponse(-1, renamedKudosKey, Q2Name, Q2Jql, Q2CJql(renamedKudosKey), 0, 1, defaultColumns))
    queues(2) should beLike(QueueResponse(-1, renamedKudosKey, Q3Name, Q3Jql, Q3CJql(renamedKudosKey), 0, 2, defaultColumns))
    queues(3) should beLike(QueueResponse(-1, renamedKudosKey, Q4Name, Q4Jql, Q4CJql(renamedKudosKey), 0, 3, defaultColumns))

  }

  test("New Project Enablement") {
    val testName = "Test Project"
    val testKey = "TP"
    rest.asAdmin
    // The project is created as admin before its queues are read, so the queues fetched belong to
    // this new "TP" project.
    createSDProject(testKey, testName)
    val queues = getQueues(testKey)

    withClue("We should get some queue info back : ") {
      queues.length should equal(4)
    }

    val defaultColumns = defaultKudosQueueColumns(backdoor)

    queues(0) should beLike(QueueResponse(-1, testKey, Q9Name, Q9Jql, Q9CJql(testKey), 0, 0, defaultColumns))
    // Only this queue expects 1 in the sixth field, where the other three expect 0.
    queues(1) should beLike(QueueResponse(-1, testKey, Q10Name, Q10Jql, Q10CJql(testKey), 1, 1, defaultColumns))
    queues(2) should beLike(QueueResponse(-1, testKey, Q11Name, Q11Jql, Q11CJql(testKey), 0, 2, defaultColumns))
    queues(3) should beLike(QueueResponse(-1, testKey, Q12Name, Q12Jql, Q12CJql(testKey), 0, 3, defaultColumns))
  }

}

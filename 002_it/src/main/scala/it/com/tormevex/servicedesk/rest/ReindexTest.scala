/*
 * Integration test that asks the running instance to rebuild all its search indexes through the
 * testkit indexing control, with data restore mixed in from the suite traits.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.jira.testkit.client.IndexingControl
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class ReindexTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskDataRestore with BaseTestData {
  test("Foreground reindex") {
    // The test has no assertion, so it fails only if reindexAll throws; environmentData is
    // inherited from the mixed-in traits.
    new IndexingControl(environmentData).reindexAll()
  }
}

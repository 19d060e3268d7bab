/*
 * The test builds a testkit IndexingControl from environmentData and calls reindexAll. It checks
 * no result, so it fails only if that call throws.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.jira.testkit.client.IndexingControl
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport

class TestReindex extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskDataRestore
  with BaseTestData {

  test("Foreground reindex") {
    val indexingControl = new IndexingControl(environmentData)
    indexingControl.reindexAll()
  }
}

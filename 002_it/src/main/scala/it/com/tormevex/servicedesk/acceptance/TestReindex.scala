/*
 * Runs a full foreground reindex through the testkit IndexingControl, built from the fixture's
 * environment data. It asserts nothing and fails only if reindexing throws.
 */
package it.com.tormevex.servicedesk.acceptance

import com.atlassian.jira.testkit.client.IndexingControl
import it.com.tormevex.servicedesk.data.restore.BaseTestData
import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.junit.Test

/**
  * Used for doing a foreground reindex.
  */
class TestReindex extends TestKitObjects with BaseTestData {

  @Test
  def testForegroundReindex(): Unit = {
    val indexingControl: IndexingControl = new IndexingControl(environmentData)
    indexingControl.reindexAll
  }

}

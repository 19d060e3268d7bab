/*
 * Before each JUnit test, restores an empty Jira data set through the TestKitObjects backdoor.
 */
package it.com.tormevex.servicedesk.data.restore

import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.junit.Before

trait EmptyJiraTestData {
  self: TestKitObjects =>

  @Before
  def restoreEmptyTestData() {
    backdoor.restoreDataFromResource("totally-empty-jira.zip")
  }
}

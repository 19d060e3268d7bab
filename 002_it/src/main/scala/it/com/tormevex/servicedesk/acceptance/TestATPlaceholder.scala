/*
 * Declares one JUnit test in the on-demand acceptance category, whose only check asserts that 1
 * equals 1.
 */
package it.com.tormevex.servicedesk.acceptance

import com.atlassian.test.categories.OnDemandAcceptanceTest
import it.com.tormevex.servicedesk.matchers.ScalaTestMatchers
import org.junit.Test
import org.junit.experimental.categories.Category

@Category(Array(classOf[OnDemandAcceptanceTest]))
class TestATPlaceholder extends ScalaTestMatchers {

  @Test
  def testAcceptanceTesting () : Unit = {
    // The check involves no application state.
    1 should be(1)
  }
}

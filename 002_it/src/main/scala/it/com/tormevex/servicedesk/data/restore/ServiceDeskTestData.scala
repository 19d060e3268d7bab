/*
 * Before each JUnit test, restores the vp-dev data set; its kudosKey and restoreVpDevData have the
 * same signatures as KudosTestData's abstract members.
 */
package it.com.tormevex.servicedesk.data.restore

import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.junit.Before

trait ServiceDeskTestData {
  self: TestKitObjects =>

  val kudosKey = "KUDOS"

  @Before
  def setupSD(): Unit = {
    restoreVpDevData()
  }

  def restoreVpDevData(): Unit = {
    backdoor.restoreDataFromResource("vp-dev-data.zip")
  }
}

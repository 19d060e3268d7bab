/*
 * Declares, for TestKitObjects tests, a Kudos setup contract that implementing classes fill in,
 * with setupKudos run before each JUnit test.
 */
package it.com.tormevex.servicedesk.data.restore

import it.com.tormevex.servicedesk.client.AdminClient
import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.junit.Before

trait KudosTestData {
  self: TestKitObjects =>

  val kudosKey: String
  private val adminClient = AdminClient()

  /**
   * Zero until an implementation stores the service desk's id.
   */
  protected var serviceDeskId = 0L
  var renamedKudosKey: String

  @Before
  def setupKudos(): Unit

  def restoreVpDevData(): Unit

  def setupKudosServiceDesk(): Unit

  def enableKudosServiceDesk(): Unit

  def disableKudosServiceDesk(): Unit

  def changeKudosProjectKey(): Unit

}

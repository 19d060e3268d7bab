/*
 * Restores a zipped data set recorded as JIRA 6.4. The file name sits on the companion object, so
 * callers can read it without mixing in the trait. The trait also gives tests constants naming the
 * ONE project, a request in it, three role names and the user waldo.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

object RBPLicenseUpgradedFromABPData {
  /**
    * Data with an ABP license converted to an RBP license
    */
  val dataSetFileName = "rbp-from-abp-jira-7.zip"
}

trait RBPLicenseUpgradedFromABPData extends DataSet {

  override def dataSetFileName: String = RBPLicenseUpgradedFromABPData.dataSetFileName

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(6, 4)

  val ONE_KEY = "ONE"

  val ONE_NAME = "ONE"

  val ONE_ID = 10940

  val ONE_REQUEST_KEY = "ONE-3"

  val USER_ROLE_NAME = "Users"

  val ADMIN_ROLE_NAME = "Administrators"

  val DEVELOPER_ROLE_NAME = "Developers"

  val WALDO_FULL_NAME = "Waldo See Waldo Does"

  val WALDO = "waldo"

  val WALDO_EMAIL = "waldo@example.com"

  /**
   * Combines the three waldo constants above into one TestUser, the case class declared just
   * below.
   */
  val WALDO_USER = TestUser(displayName = WALDO_FULL_NAME, username = WALDO, email = WALDO_EMAIL)

  case class TestUser(displayName: String, username: String, email: String)

}

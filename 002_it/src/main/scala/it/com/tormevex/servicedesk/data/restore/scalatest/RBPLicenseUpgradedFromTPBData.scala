// Own test data: the data set whose TBP license was converted to an RBP license, with the names its tests use.
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

trait RBPLicenseUpgradedFromTPBData extends DataSet {

  override def dataSetFileName: String = "rbp-from-tbp-jira-7.zip"

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(6, 4)

  val ONE_REQUEST_KEY = "ONE-3"

  val WALDO = "waldo"
}

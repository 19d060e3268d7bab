/*
 * Points a DataSet at a zipped restore file and records JIRA 6.2.6 as the version that data came
 * from.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

trait JEPPMailPlatformTestData extends DataSet {
  override def dataSetFileName: String = "sd-jepp-integration-data.zip"

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(6, 2, 6)

}

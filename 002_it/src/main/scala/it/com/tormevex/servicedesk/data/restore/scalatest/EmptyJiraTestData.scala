/*
 * Selects a completely empty JIRA archive at version 5.2 and marks it unlicensed. The restore
 * traits therefore skip waiting for the plugin health check. The companion object exposes the file
 * name.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

object EmptyJiraTestData {
  val dataSetFileName: String = "totally-empty-jira.zip"
}

trait EmptyJiraTestData extends DataSet {

  override def dataSetFileName: String = EmptyJiraTestData.dataSetFileName

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(5, 2)

  override def hasValidLicense = false
}

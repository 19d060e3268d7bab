/*
 * Names the archive file and Jira 6.3 version that DataSet works with, and the key of one project.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

trait ServiceDeskTestData extends DataSet {
  override def dataSetFileName: String = "vp-dev-data.zip"

  override def dataSetJIRAVersion = new SoftwareVersion(6, 3)

  val kudosKey = "KUDOS"
}

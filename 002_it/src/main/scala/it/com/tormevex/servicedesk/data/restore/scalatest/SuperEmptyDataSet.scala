/*
 * Names the archive file and Jira 7.0 version that DataSet works with, and names nothing inside
 * it.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

trait SuperEmptyDataSet extends DataSet {
  override def dataSetFileName: String = "super_empty.zip"

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(7, 0)
}

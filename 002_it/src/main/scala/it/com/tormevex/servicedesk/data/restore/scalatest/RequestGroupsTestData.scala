/*
 * Dataset of grouped requests: mixing it in selects the archive to restore and the version 5.2 it
 * was built from, and supplies names and a portal id for tests.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

trait RequestGroupsTestData extends DataSet {

  override def dataSetFileName: String = "sd-grouped-requests.zip"

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(5, 2)

  val HelpDeskName = "HelpDesk"
  val KudosName = "Kudos"
  val HelpDeskPortalId = 1
}

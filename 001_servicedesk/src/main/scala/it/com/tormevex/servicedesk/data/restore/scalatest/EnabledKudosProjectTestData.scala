/*
 * Selects the sd-test-data.zip backup, recorded as version 6.4, and keeps the inherited
 * valid-license default, so restores wait.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

trait EnabledKudosProjectTestData extends DataSet {

  override def dataSetFileName = "sd-test-data.zip"

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(6, 4)
}

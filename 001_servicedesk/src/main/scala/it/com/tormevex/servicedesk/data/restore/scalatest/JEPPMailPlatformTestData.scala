/*
 * Selects the sd-jepp-integration-data.zip backup, recorded as version 6.2.6, and keeps the
 * inherited valid-license default.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

trait JEPPMailPlatformTestData extends DataSet {
  override def dataSetFileName = "sd-jepp-integration-data.zip"

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(6, 2, 6)
}

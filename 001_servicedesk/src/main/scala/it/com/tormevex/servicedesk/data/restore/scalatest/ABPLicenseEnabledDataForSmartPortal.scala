/*
 * Reuses ABPLicenseEnabledData with the smart-portal backup zip at version 6.4.8. The companion
 * exposes the file name without needing an instance.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion

object ABPLicenseEnabledDataForSmartPortal {
  val dataSetFileName = "sd-abp-license-enabled-smart-portal.zip"
}
trait ABPLicenseEnabledDataForSmartPortal extends ABPLicenseEnabledData {

  override def dataSetFileName = ABPLicenseEnabledDataForSmartPortal.dataSetFileName

  override def dataSetJIRAVersion = new SoftwareVersion(6, 4, 8)
}

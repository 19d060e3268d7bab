/*
 * Chooses the smart-portal archive for an ABP-license data set at JIRA 6.4.8. The companion object
 * exposes the file name, so code can reference it without mixing in the trait.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion

object ABPLicenseEnabledDataForSmartPortal {
  val dataSetFileName = "sd-abp-license-enabled-smart-portal.zip"
}

trait ABPLicenseEnabledDataForSmartPortal extends ABPLicenseEnabledData {
  override def dataSetFileName: String = ABPLicenseEnabledDataForSmartPortal.dataSetFileName

  override def dataSetJIRAVersion = new SoftwareVersion(6, 4, 8)
}

/*
 * Points a DataSet at an older zipped restore file, records its JIRA version, and overrides
 * hasValidLicense so it reports true.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

/**
  * An old DataSet, taken from JIRA 5.2.
  */
trait ModelVersion400Data extends DataSet {
  override def dataSetFileName: String = "sd-model-version-400.zip"

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(5, 2)

  override def hasValidLicense: Boolean = true
}

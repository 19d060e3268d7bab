/*
 * Declares which archive a test data set restores from and its JIRA version; the license flag
 * defaults to true.
 */
package it.com.tormevex.servicedesk.data.restore

import com.atlassian.pocketknife.api.version.SoftwareVersion

trait DataSet {

  def dataSetFileName: String

  def dataSetJIRAVersion: SoftwareVersion

  def hasValidLicense = true
}

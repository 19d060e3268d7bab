package it.com.tormevex.servicedesk.data.restore

import com.atlassian.pocketknife.api.version.SoftwareVersion

/**
  * Provides details about a service desk data set used by ServiceDeskDataRestore.
  */
trait DataSet {
  /**
    * @return zip file name that contains a valid service desk backup
    */
  def dataSetFileName: String

  /**
    * @return software version used to backup the service desk data
    */
  def dataSetJIRAVersion: SoftwareVersion

  /**
    * Optionally indicate that a test with this dataset should NOT await for a valid service desk license.
    * This method should be overriden in tests which produce an invalid license.
    * @return Indicates if the provided data set has a valid or invalid service desk license
    */
  def hasValidLicense: Boolean = true
}

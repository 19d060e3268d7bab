/*
 * Selects the sd-test-data archive at JIRA 6.4 and keeps the default license flag, so restores
 * wait for the plugin to report started.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

/**
 * Trait for data set with enabled kudos
 */
trait EnabledKudosProjectTestData extends DataSet {
  override def dataSetFileName: String = "sd-test-data.zip"

  override def dataSetJIRAVersion: SoftwareVersion = new SoftwareVersion(6, 4)
}

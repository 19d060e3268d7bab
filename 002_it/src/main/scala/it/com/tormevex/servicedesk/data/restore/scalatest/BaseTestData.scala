/*
 * Picks the base archive, declared at JIRA 6.4, and exposes ids and keys for its project, portal,
 * request type, first issue and custom fields. Tests use these constants to address the restored
 * data, so they have to agree with the archive's contents.
 */
package it.com.tormevex.servicedesk.data.restore.scalatest

import com.atlassian.pocketknife.api.version.SoftwareVersion
import it.com.tormevex.servicedesk.data.restore.DataSet

/**
  * This trait provides a set of well known ids and keys that excercise things like
  * customfields used across a range of tests.
  */
trait BaseTestData extends DataSet {
  override def dataSetFileName: String = "sd-base-data.zip"

  override def dataSetJIRAVersion = new SoftwareVersion(6, 4)

  val SDId = 10000
  val SDKey = "SD"
  val SDPortalKey = "sd"
  /**
   * The portal id is a string, unlike the numeric project id SDId.
   */
  val SDPortalId = "1"
  val defaultScreenName = "Default Screen"

  val RequestTypeId = 4
  val FirstIssueKey = "SD-1"

  val issueTypeId = 1
  val iconId = 0

  val SD_CHECKBOX = "customfield_10200"
  val SD_DATEPICKER = "customfield_10201"
  val SD_DATETIMEPICKER = "customfield_10202"
  val SD_LABELS = "customfield_10203"
  val SD_NUMBER = "customfield_10204"

  val SD_TEXTMULTI = "customfield_10209"
  val SD_TEXT = "customfield_10210"
  val SD_URL = "customfield_10211"
  val SD_USERPICKER = "customfield_10212"
  val SD_RADIOBUTTON = "customfield_10205"
  val SD_SELECTLIST = "customfield_10206"
  val SD_SELECTLISTSINGLE = "customfield_10208"
  val SD_SELECTLISTMULTI = "customfield_10207"

  /**
   * This list holds 12 fields, and SD_CHECKBOX (customfield_10200) is not among them.
   */
  val ALL_CUSTOMFIELDS = List(SD_DATEPICKER, SD_DATETIMEPICKER, SD_LABELS, SD_NUMBER, SD_TEXTMULTI, SD_TEXT, SD_USERPICKER, SD_URL, SD_RADIOBUTTON, SD_SELECTLIST, SD_SELECTLISTMULTI, SD_SELECTLISTSINGLE)
  /**
   * These are the four option-based fields, all of which also appear in ALL_CUSTOMFIELDS.
   */
  val MULTIS_SELECT_CUSTOMFIELD = List(SD_RADIOBUTTON, SD_SELECTLIST, SD_SELECTLISTSINGLE, SD_SELECTLISTMULTI)
}

// Product test framework (own code): one entry of the async upgrade tasks' execution history.
package com.atlassian.servicedesk.webtest.json.models.asyncUpgradeTask

import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility
import org.codehaus.jackson.annotate.{JsonAutoDetect, JsonIgnoreProperties}

/**
 * Jackson sets the private vars directly because field visibility is ANY, and it drops any JSON
 * property that has no matching field.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
class AsyncUpgradeTaskItemResponse(private var upgradeTaskName: String,
                                   private var executionDateTime: Long,
                                   private var status: String,
                                   private var versionIntroduced: String,
                                   private var executionOutcomeMessage: String) {
  /**
   * Jackson builds the object with this constructor and then fills the fields, so a property
   * missing from the JSON leaves its string null and executionDateTime 0.
   */
  def this() = this(null, 0L, null, null, null)

  /**
   * The getters return the fields as Jackson left them, which can be null.
   */
  def getUpgradeTaskName: String = upgradeTaskName
  def getExecutionDateTime: Long = executionDateTime
  def getStatus: String = status
  def getVersionIntroduced: String = versionIntroduced
  def getExecutionOutcomeMessage: String = executionOutcomeMessage
}

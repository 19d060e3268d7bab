// Product test framework (own code): the execution history of the async upgrade tasks.
package com.atlassian.servicedesk.webtest.json.models.asyncUpgradeTask

import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility
import org.codehaus.jackson.annotate.{JsonAutoDetect, JsonIgnoreProperties}

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
class AsyncUpgradeTasksHistoryResponse {
  private var asyncUpgradeTaskResponses: java.util.List[AsyncUpgradeTaskItemResponse] = new java.util.ArrayList()

  def getAsyncUpgradeTaskResponses: java.util.List[AsyncUpgradeTaskItemResponse] = asyncUpgradeTaskResponses
}

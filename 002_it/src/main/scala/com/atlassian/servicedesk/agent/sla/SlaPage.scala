// Page object (own code): a project's SLA page as the agent view's navigation reaches it, where a new metric is started.
package com.atlassian.servicedesk.agent.sla

import com.atlassian.servicedesk.admin.sla.SlaEdit

class SlaPage(projectKey: String) extends com.atlassian.servicedesk.admin.sla.SlaPage(projectKey) {
  def createSla(): SlaEdit = enterNewMetricMode()
}

// Page object (own code): a project's request types page in the agent view's customer settings.
package com.atlassian.servicedesk.agent.customer

import com.atlassian.servicedesk.agent.AgentPage

class RequestTypesPage(projectKey: String) extends AgentPage(projectKey, "request-types")

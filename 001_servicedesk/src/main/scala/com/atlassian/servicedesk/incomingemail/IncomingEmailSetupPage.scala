// Page object (own code): a project's incoming email settings, as the newer agent view addresses them.
package com.atlassian.servicedesk.incomingemail

class IncomingEmailSetupPage(projectKey: String) extends com.atlassian.servicedesk.agent.incomingemail.IncomingEmailSetupPage(projectKey)

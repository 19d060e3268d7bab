// Own class: the backdoor's Scala incoming email client under the name ServiceDeskBackdoor gives it.
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData

class IncomingEmailBackdoorClientScala(env: JIRAEnvironmentData) extends IncomingEmailBackdoorClient(env)

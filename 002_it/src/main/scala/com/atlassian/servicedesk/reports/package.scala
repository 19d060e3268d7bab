// Page objects (own code): the reports page under its older package name.
package com.atlassian.servicedesk

package object reports {
  type ReportsPage = com.atlassian.servicedesk.agent.reports.ReportsPage
}

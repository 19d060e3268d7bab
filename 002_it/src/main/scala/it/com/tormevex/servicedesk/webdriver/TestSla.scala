/*
 * Browser test that creates and saves an SLA label in the KUDOS project, with the web driver, data
 * restore and project test data mixed in from traits.
 */
package it.com.tormevex.servicedesk.webdriver

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosProjectTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestSla extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with ServiceDeskDataRestore
  with EnabledKudosProjectTestData {
  test("Can create new sla label as patricia") {
    // The user and the project key are passed separately. The test has no assertion, so it passes
    // when every chained step, including save, finishes without throwing.
    loginToSlaAs(PatriciaUser)("KUDOS")
      .createSla()
        .name("My new label")
        .toggleStartCondition("com.atlassian.servicedesk:issue-created-sla-condition-factory:issue-created-hit-condition")
        .togglePauseCondition("com.atlassian.servicedesk:status-sla-condition-factory:3")
        .toggleStopCondition("com.atlassian.servicedesk:resolution-sla-condition-factory:resolution-set-hit-condition")
        .save()
  }
}

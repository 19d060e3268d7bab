/*
 * Browser test, currently ignored, checking that editing a service desk incoming mail handler
 * shows a message dialog and leaves the handler in place. Inside an incoming email environment for
 * one project and request type, it restarts the plugin, creates the handler through the backdoor,
 * logs in and opens the handler's edit dialog. It then changes the service name and tries the
 * second step, expecting a close button and a text message. After closing and reloading, the
 * handler must still be listed.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.servicedesk.internal.jira.admin.{EditHandlerDialog, IncomingMailAdminPage}
import com.atlassian.servicedesk.webtest.client.ServiceDeskInfoClient
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.rest.email.IncomingEmailTest

class TestEditHandlerDialogInJira
  extends ServiceDeskFunSuite with RestSupport
    with IncomingEmailTest
    with ServiceDeskWebDriverSupport
    with ABPLicenseEnabledData
    with ServiceDeskInfoClient
    with ServiceDeskDataRestore
    with FailedTestScreenShot
{
  /**
   * Passed to both the environment and the backdoor setup, so the handler is created for the same
   * project and request type.
   */
  private val ONE_REQUEST_TYPE_ID = 4

  /**
   * Server name used to find the handler's row, both before editing and after the refresh.
   */
  val DUMMY_HOST = "localhost"

  ignore("Show message dialog and no data change when editing SD mail handler") {
    executeInIncomingEmailEnv(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID) { () =>
      bouncePlugin()
      backdoor.incomingEmailBackdoorClient.setUp(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID)
      val mailAdminPage = login("ashton","ashton",classOf[IncomingMailAdminPage])
      val settingElement = mailAdminPage.getSettingByServerName(DUMMY_HOST)
      if (settingElement.isDefined) {
        val editDialog: EditHandlerDialog = mailAdminPage.openEditMailHandlerDialogByServerName(settingElement.get)
        // Waits for the dialog to finish loading before typing into its fields.
        Poller.waitUntilTrue(editDialog.nextButton.timed.isPresent)
        editDialog.changeServiceNameFieldText("new value")
        editDialog.moveToSecondStep() // should open message dialog
        editDialog.closeButton()
          .isPresent should be (true)
        editDialog.textMessage()
          .isPresent should be (true)
        editDialog.close()
        // Reloads the page from the server, so the lookup below checks stored state, not what the
        // page still shows.
        driver.navigate().refresh()
        mailAdminPage.getSettingByServerName(DUMMY_HOST)
          .isDefined should be (true) // should still be here, no changes
      } else {
        // With no matching row, the test fails here instead of passing without checking anything.
        fail("Cannot find handler")
      }
    }
  }
}

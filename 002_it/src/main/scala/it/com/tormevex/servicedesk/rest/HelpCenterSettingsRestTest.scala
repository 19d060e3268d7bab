/*
 * Integration test that sets the help center's shared portal name and title through the settings
 * client, checks the values echoed back, then sends empty strings and expects the portal name to
 * return as "Help Center".
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.HelpCenterSettingsResourceClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class HelpCenterSettingsRestTest
    extends ServiceDeskFunSuite
      with RestSupport
      with BaseTestData
      with TestConstants
      with ServiceDeskDataRestore
      with ServiceDeskTestMatcher
      with HelpCenterSettingsResourceClient {

  test("Admin can update help center settings") {

    rest.asAshton

    val updateResponse = updateHelpCenterSettings("foo bar test", "foo bar test title")
    // getOrElse("") turns an absent field into an empty string, so a missing value fails the match
    // instead of throwing.
    updateResponse.sharedPortalName.getOrElse("") should be("foo bar test")
    updateResponse.helpCenterTitle.getOrElse("") should be("foo bar test title")

    // After the empty reset only the portal name is checked, not the title.
    val resetResponse = updateHelpCenterSettings("", "")
    resetResponse.sharedPortalName.getOrElse("") should be("Help Center")
  }

}

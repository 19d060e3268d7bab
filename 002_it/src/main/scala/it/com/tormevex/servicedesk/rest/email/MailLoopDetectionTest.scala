/*
 * Integration tests that drive a mail-loop check through backdoor calls and assert when repeated
 * mail from one sender starts counting as a loop. Each test reads the running version from
 * application properties and does nothing unless it contains "6.3". The before hook force-disables
 * the email platform integration flag and stores the threshold setting, and the after hook resets
 * both, so every test starts with the threshold set.
 */
package it.com.tormevex.servicedesk.rest.email

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.scalatest.EmptyJiraTestData
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags

class MailLoopDetectionTest extends ServiceDeskFunSuite with RestSupport with TestKitObjects
  with TestConstants with EmptyJiraTestData with ServiceDeskDataRestore with ServiceDeskTestMatcher {

  private val MAIL_LOOP_THRESHOLD_KEY = "com.atlassian.plugins.mail:mail-threshold"
  /**
   * Kept as a string because it is written to plugin settings as-is; the tests parse it with toInt
   * to size their loops.
   */
  private val MAIL_LOOP_THRESHOLD_VALUE = "5"
  private val MAIL_LOOP_WHITELIST_PREFIX_KEY = "com.atlassian.plugins.mail:ignored-suffixes"

  // Only runs the given body when the JIRA version string contains "6.3"
  private def runTestInVersion(currentVersion: String)(method: () => Unit): Unit = {
    if (currentVersion.contains("6.3"))
      method()
  }

  private def getCurrentJiraVersion(): String = {
    backdoor.applicationProperties.getString("jira.version")
  }

  before {
    backdoor.sdFeatureControl.forceDisableSDFeature(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)
    backdoor.pluginSettingsBackdoorClient.setPluginSetting(MAIL_LOOP_THRESHOLD_KEY, MAIL_LOOP_THRESHOLD_VALUE)
  }

  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)
    backdoor.pluginSettingsBackdoorClient.removePluginSetting(MAIL_LOOP_THRESHOLD_KEY)
  }

  test("Detect a mail loop if receive 5 mails from 1 user within 15 minutes") {
    runTestInVersion(getCurrentJiraVersion()) { () =>
      // With the threshold at 5, this loop makes calls 1 to 5, each expected not to be a loop; the
      // sixth call below is the first expected to report one.
      for (range <- 0 until MAIL_LOOP_THRESHOLD_VALUE.toInt) {
        val isLoop = backdoor.mailBackdoorClient.checkMailLoop("from")
        isLoop should be(false)
      }
      val isLoop = backdoor.mailBackdoorClient.checkMailLoop("from")
      isLoop should be(true)
    }
  }

  test("Not a mail loop if receive 3 mails from 1 user within 15 minutes") {
    runTestInVersion(getCurrentJiraVersion()) { () =>
      // Three calls stay under the threshold of 5, so none should be reported.
      for (range <- 0 until 3) {
        val isLoop = backdoor.mailBackdoorClient.checkMailLoop("from")
        isLoop should be(false)
      }
    }
  }

  test("Not mail loop if message threshold is disabled") {
    runTestInVersion(getCurrentJiraVersion()) { () =>
      // With the threshold setting removed, six calls, one past the old threshold, must all return
      // false.
      backdoor.pluginSettingsBackdoorClient.removePluginSetting(MAIL_LOOP_THRESHOLD_KEY)
      for (range <- 0 until MAIL_LOOP_THRESHOLD_VALUE.toInt + 1) {
        val isLoop = backdoor.mailBackdoorClient.checkMailLoop("from")
        isLoop should be(false)
      }
    }
  }

  test("Not mail loop if sender is whitelisted") {
    runTestInVersion(getCurrentJiraVersion()) { () =>
      // The sender's domain matches the stored ignored-suffix value, so six calls, one past the
      // threshold, must all return false.
      backdoor.pluginSettingsBackdoorClient.setPluginSetting(MAIL_LOOP_WHITELIST_PREFIX_KEY, Array("whitelist.com"))
      for (range <- 0 until MAIL_LOOP_THRESHOLD_VALUE.toInt + 1) {
        val isLoop = backdoor.mailBackdoorClient.checkMailLoop("from@whitelist.com")
        isLoop should be(false)
      }
    }
  }
}

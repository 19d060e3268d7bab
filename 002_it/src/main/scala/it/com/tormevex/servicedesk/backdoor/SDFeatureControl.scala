/*
 * Sets Service Desk feature flags in tests through Jira site dark features, with each flag kept as
 * two keys: the flag key plus ".enabled" and the flag key plus ".disabled".
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.DarkFeaturesControl
import com.atlassian.jira.webtests.util.JIRAEnvironmentData

case class SDFeatureControl(env: JIRAEnvironmentData) extends DarkFeaturesControl(env) {

  /**
   * Turns on only the .enabled key and leaves .disabled unchanged; the force variants below set
   * both keys.
   */
  def enableSDFeature(featureFlagKey: String): Unit = super.enableForSite(featureFlagKey + ".enabled")

  def disableSDFeature(featureFlagKey: String): Unit = super.enableForSite(featureFlagKey + ".disabled")

  def resetSDFeatureFlagState(featureFlagKey: String): Unit = {
    super.disableForSite(featureFlagKey + ".disabled")
    super.disableForSite(featureFlagKey + ".enabled")
  }

  def forceEnableSDFeature(sdFeatureFlagKey: String): Unit = {
    super.disableForSite(sdFeatureFlagKey + ".disabled")
    super.enableForSite(sdFeatureFlagKey + ".enabled")
  }

  /**
   * For key "x", x.enabled is turned off, then x.disabled is turned on.
   */
  def forceDisableSDFeature(sdFeatureFlagKey: String): Unit = {
    super.disableForSite(sdFeatureFlagKey + ".enabled")
    super.enableForSite(sdFeatureFlagKey + ".disabled")
  }

}

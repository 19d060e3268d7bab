/*
 * Enables, disables or resets a dark feature for the whole site; each call wraps the key in a
 * FeatureFlag and delegates to the inherited testkit control.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.DarkFeaturesControl
import com.atlassian.jira.testkit.client.model.FeatureFlag
import com.atlassian.jira.webtests.util.JIRAEnvironmentData

/**
  * Adds some backdoor utils for controlling service desk feature state
  *
  * @param env environment data
  */
@Deprecated
case class SDFeatureControl(env: JIRAEnvironmentData) extends DarkFeaturesControl(env) {

  @Deprecated
  def enableSDFeature(featureFlagKey: String): Unit = {
    // The explicit super means these calls reach DarkFeaturesControl's own methods even if a
    // subclass overrides them.
    super.enableForSite(FeatureFlag.featureFlag(featureFlagKey))
  }

  @Deprecated
  def disableSDFeature(featureFlagKey: String): Unit = {
    super.disableForSite(FeatureFlag.featureFlag(featureFlagKey))
  }

  @Deprecated
  def resetSDFeatureFlagState(featureFlagKey: String): Unit = {
    super.resetForSite(FeatureFlag.featureFlag(featureFlagKey))
  }

  def forceDisableSDFeature(featureFlagKey: String): Unit = {
    super.disableForSite(FeatureFlag.featureFlag(featureFlagKey))
  }

  def enableSDFeature(featureFlag: FeatureFlag): Unit = {
    super.enableForSite(featureFlag)
  }

  def resetSDFeatureFlagState(featureFlag: FeatureFlag): Unit = {
    super.resetForSite(featureFlag)
  }
}

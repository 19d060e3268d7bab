/*
 * Reruns the inherited email channel tests with the JEPP plugin enabled and email platform
 * integration forced on, then resets the flag and disables the plugin afterwards.
 */
package it.com.tormevex.servicedesk.rest.email

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION

class EmailChannelResourceWithJEPPTest extends EmailChannelResourceTest {
  override def extendedBefore(): Unit = {
    // Disabling first means the enable starts from a disabled plugin, whatever state an earlier
    // test left.
    backdoor.plugins.disablePlugin(PLUGIN_KEY_JEPP)
    backdoor.plugins.enablePlugin(PLUGIN_KEY_JEPP)
    backdoor.sdFeatureControl.forceEnableSDFeature(EMAIL_PLATFORM_INTEGRATION)
  }

  override def extendedAfter(): Unit = {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(EMAIL_PLATFORM_INTEGRATION)
    backdoor.plugins.disablePlugin(PLUGIN_KEY_JEPP)
  }
}

/*
 * Integration tests for the REST setting that dismisses all misconfiguration warnings. They check
 * its default, switch it on and off as a Jira administrator, and check the error reason keys
 * returned to a user who is not a Jira administrator or when the feature flag is off. A rule
 * enables the flag for each test, and setup builds a fresh client signed in as the Jira
 * administrator. Teardown resets the stored setting through the backdoor, so every test starts
 * from the default. Tests needing another user or the flag off change them after setup.
 */
package it.com.tormevex.servicedesk.rest.settings;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;

import it.com.tormevex.servicedesk.client.settings.GlobalMisconfigurationSettingsResourceClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Collections;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class GlobalMisconfigurationSettingsResourceTest extends BaseServiceDeskIntegrationTest {
    /**
     * Member of the "jira-administrators" group, and the user that the client signs in as by
     * default.
     */
    @Fixture
    private static UserFixture jiraAdmin = UserFixture.createUser()
            .groups("jira-administrators")
            .build();

    /**
     * A user with no groups, so not a Jira administrator; used to provoke the permission error.
     */
    @Fixture
    private static UserFixture admin = UserFixture.createUser()
            .build();

    /**
     * Gives the plain admin the project ADMIN and AGENT roles, so the 403 in the permission test
     * is tied to lacking Jira administration rather than lacking any project role.
     */
    @Fixture
    private static SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    /**
     * Enables the dismiss-all flag for each test; the feature-off tests disable it themselves
     * after the test has started.
     */
    @Rule
    public TestRule featureRule = new FeatureFlagRule(backdoor.getTestkit(), Collections.singleton(SDIntegrationTestFeatureFlags.DISMISS_ALL_MISCONFIGURATION_WARNINGS_SETTING()));

    private GlobalMisconfigurationSettingsResourceClient globalMisconfigurationSettingsResourceClient;

    @Before
    public void setup() {
        // Built anew per test, so the switch to another user in the permission test does not carry
        // into later tests.
        globalMisconfigurationSettingsResourceClient = new GlobalMisconfigurationSettingsResourceClient(environmentData());
        globalMisconfigurationSettingsResourceClient.asUser((UserResponse) jiraAdmin.get());
    }

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so a test that left the setting on cannot make the
        // default test fail.
        backdoor.sdGlobalPropertiesBackdoor().resetDismissAllMisconfigurationWarningsEnabled();
    }

    @Test
    public void dismiss_all_misconfiguration_warnings_disabled_by_default() {
        // Nothing is written here; the result depends on teardown having reset any earlier change.
        Assert.assertThat("Setting always false by default", globalMisconfigurationSettingsResourceClient.isDismissAllWarningsEnabled(), CoreMatchers.is(false));
    }

    @Test
    public void dismiss_all_misconfiguration_warnings_disabled_when_feature_flag_off() {

        // Turns the flag off after the rule enabled it; reading the setting is still expected to
        // answer false rather than fail.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.DISMISS_ALL_MISCONFIGURATION_WARNINGS_SETTING());

        Assert.assertThat("Setting always false if the feature is disabled", globalMisconfigurationSettingsResourceClient.isDismissAllWarningsEnabled(), CoreMatchers.is(false));
    }

    @Test
    public void change_setting_dismiss_all_misconfiguration_warnings_as_jira_admin() {

        // Turning it on and then off checks that the stored value follows both directions, not
        // just one.
        globalMisconfigurationSettingsResourceClient.setDismissAllWarningsEnabled(true);

        Assert.assertThat("Setting has been turned on", globalMisconfigurationSettingsResourceClient.isDismissAllWarningsEnabled(), CoreMatchers.is(true));

        globalMisconfigurationSettingsResourceClient.setDismissAllWarningsEnabled(false);

        Assert.assertThat("Setting has been turned off", globalMisconfigurationSettingsResourceClient.isDismissAllWarningsEnabled(), CoreMatchers.is(false));
    }

    @Test
    public void change_setting_dismiss_all_misconfiguration_warnings_error_as_not_jira_admin() {

        // Switches the same client to the project admin, who lacks Jira administration, before
        // both write attempts.
        globalMisconfigurationSettingsResourceClient.asUser((UserResponse) admin.get());

        // Both true and false are tried, each expecting HTTP 403 with the permission reason key.
        assertNoPermissionError(globalMisconfigurationSettingsResourceClient.setDismissAllWarningsEnabledExpectingError(true, 403));
        assertNoPermissionError(globalMisconfigurationSettingsResourceClient.setDismissAllWarningsEnabledExpectingError(false, 403));
    }

    @Test
    public void change_setting_dismiss_all_misconfiguration_warnings_error_when_feature_off() {
        // The Jira administrator is still signed in, so the 403 below is told apart from the
        // permission case only by its feature-not-enabled reason key.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.DISMISS_ALL_MISCONFIGURATION_WARNINGS_SETTING());

        assertFeatureDisabled(globalMisconfigurationSettingsResourceClient.setDismissAllWarningsEnabledExpectingError(true, 403));
        assertFeatureDisabled(globalMisconfigurationSettingsResourceClient.setDismissAllWarningsEnabledExpectingError(false, 403));
    }

    /**
     * Checks only the reason key of the error body, not its messages.
     */
    private void assertNoPermissionError(ErrorCollectionResponse errorCollectionResponse) {
        Assert.assertThat("Expect error as user is not a jira administrator",
                errorCollectionResponse.getReasonKey(),
                CoreMatchers.is("sd.admin.servicedesk.common.error.permissions"));
    }

    /**
     * Same check as above, but for the reason key sent when the feature flag is off.
     */
    private void assertFeatureDisabled(ErrorCollectionResponse errorCollectionResponse){

        Assert.assertThat("Expect error as feature is off",
                errorCollectionResponse.getReasonKey(),
                CoreMatchers.is("sd.error.servicedesk.feature.not.enabled"));
    }
}

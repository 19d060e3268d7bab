/*
 * Runs WebDriver tests against the Service Desk admin configuration page as a user in the
 * jira-administrators group, covering the agent-can-manage-organizations checkboxes and the
 * dismiss-all-misconfiguration-warnings radio buttons. The dismiss-warnings setting is changed
 * either in the UI or through a REST client bound to the admin in setupClass, and is then read
 * back through the other side, so each check compares page state with stored server state. The
 * organization feature flag is a class rule, applied once for the class. The dismiss-warnings flag
 * is a per-test rule, applied around each test. tearDownClass resets the dismiss-warnings setting
 * once all tests have run.
 */
package it.com.tormevex.servicedesk.webdriver.admin;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.admin.ServiceDeskAdminConfigurationPage;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.client.settings.GlobalMisconfigurationSettingsResourceClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static io.atlassian.fugue.hamcrest.OptionMatchers.isSome;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class ServiceDeskAdminConfigurationTest extends BaseServiceDeskWebDriverTest {

    @ClassRule
    public static TestRule testRule = new FeatureFlagRule(backdoor.getTestkit(),
            Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS()));

    @Fixture
    private static UserFixture jiraAdmin = UserFixture.createUser().groups("jira-administrators").build();

    /**
     * Static because it is built in the static setupClass and shared by every test; it acts as the
     * admin user after asUser is called.
     */
    private static GlobalMisconfigurationSettingsResourceClient globalMisconfigurationSettingsResourceClient;

    @Rule
    public TestRule rule = new FeatureFlagRule(backdoor.getTestkit(),
            Sets.newHashSet(SDIntegrationTestFeatureFlags.DISMISS_ALL_MISCONFIGURATION_WARNINGS_SETTING()));

    @BeforeClass
    public static void setupClass() {
        globalMisconfigurationSettingsResourceClient = new GlobalMisconfigurationSettingsResourceClient(environmentData());
        globalMisconfigurationSettingsResourceClient.asUser(jiraAdmin.get());
    }

    @AfterClass
    public static void tearDownClass() {
        // Needed because dismissAllPermissionWarningsSetting_verify_selected_value_on_page_load
        // flips the stored value and does not flip it back.
        backdoor.sdGlobalPropertiesBackdoor().resetDismissAllMisconfigurationWarningsEnabled();
    }

    @Test
    public void organizationManagementSettingIsAvailable_if_CustomerGroupFeatureFlagIsEnabled() {
        ServiceDeskAdminConfigurationPage adminConfigurationPage = login(jiraAdmin, ServiceDeskAdminConfigurationPage.class);
        Assert.assertTrue(adminConfigurationPage.isEnableAgentCanManageOrganizationCheckBoxVisible());
        Assert.assertTrue(adminConfigurationPage.isDisableAgentCanManageOrganizationCheckBoxVisible());
        adminConfigurationPage.toggleAgentCanManageOrganizationsCheckBox(true);
    }

    @Test
    public void dismissAllPermissionWarningsSettingIsAvailable_if_FeatureFlagIsEnabled(){
        ServiceDeskAdminConfigurationPage adminConfigurationPage = login(jiraAdmin, ServiceDeskAdminConfigurationPage.class);
        assertThat("Enable radio button is visible", adminConfigurationPage.isEnableDismissWarningsRadioButtonVisible(), is(true));
        assertThat("Disable radio button is visible", adminConfigurationPage.isDisableDismissWarningsRadioButtonVisible(), is(true));

        // Saves the current value first, then the opposite, then the original. This checks that
        // saving works in both directions and leaves the setting as it was found. For example,
        // with false stored: saving false reads false, saving true reads true, and saving false
        // again reads false.
        boolean initialValue = globalMisconfigurationSettingsResourceClient.isDismissAllWarningsEnabled();
        adminConfigurationPage.updateDismissWarningsSetting(initialValue);
        assertThat("Dismiss warnings should still be " + initialValue, globalMisconfigurationSettingsResourceClient.isDismissAllWarningsEnabled(), is(initialValue));

        adminConfigurationPage.updateDismissWarningsSetting(!initialValue);
        assertThat("Dismiss warnings should now be " + !initialValue, globalMisconfigurationSettingsResourceClient.isDismissAllWarningsEnabled(), is(!initialValue));

        adminConfigurationPage.updateDismissWarningsSetting(initialValue);
        assertThat("Dismiss warnings should be set back to " + initialValue, globalMisconfigurationSettingsResourceClient.isDismissAllWarningsEnabled(), is(initialValue));
    }

    @Test
    public void dismissAllPermissionWarningsSettingIsNotAvailable_if_FeatureFlagIsDisabled(){
        // Turns the flag off inside this test only. The per-test rule has already been applied, so
        // this call overrides it before the page loads.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.DISMISS_ALL_MISCONFIGURATION_WARNINGS_SETTING());

        ServiceDeskAdminConfigurationPage adminConfigurationPage = login(jiraAdmin, ServiceDeskAdminConfigurationPage.class);
        assertThat("Enable radio button is not visible", adminConfigurationPage.isEnableDismissWarningsRadioButtonVisible(), is(false));
        assertThat("Disable radio button is not visible", adminConfigurationPage.isDisableDismissWarningsRadioButtonVisible(), is(false));
    }

    @Test
    public void dismissAllPermissionWarningsSetting_verify_selected_value_on_page_load(){
        ServiceDeskAdminConfigurationPage adminConfigurationPage = login(jiraAdmin, ServiceDeskAdminConfigurationPage.class);

        boolean initialValue = globalMisconfigurationSettingsResourceClient.isDismissAllWarningsEnabled();
        // The page returns an optional value. isSome(is(x)) requires that a radio button is
        // selected and that its value equals the stored setting.
        assertThat("Radio button selected should be " + initialValue, adminConfigurationPage.getDisableDismissWarningsValue(), isSome(is(initialValue)));

        // Changes the setting behind the page's back, so a reload is needed before the page can
        // show it. The same page object is then queried again after refreshCurrentPage.
        globalMisconfigurationSettingsResourceClient.setDismissAllWarningsEnabled(!initialValue);
        refreshCurrentPage();
        assertThat("Radio button selected should be " + !initialValue, adminConfigurationPage.getDisableDismissWarningsValue(), isSome(is(!initialValue)));
    }
}

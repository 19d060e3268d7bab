/*
 * Runs WebDriver tests against the Service Desk admin email settings page for outsider comments,
 * email formatting, trimming mode and the mode for creating customers by email. before() logs in
 * and opens the page fresh for each test. The functional tests follow the same order: reset the
 * setting through the backdoor client, assert the default, refresh so the page reflects it, click
 * a control, then read the stored value back through the backdoor. Feature flags are set once by
 * the class rule. Individual tests toggle two of them, and tearDown puts them back.
 */
package it.com.tormevex.servicedesk.webdriver.admin;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.admin.ServiceDeskAdminMailInfoPage;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskGlobalPropertiesBackdoorClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.util.List;

import org.hamcrest.collection.IsIterableContainingInOrder;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static org.hamcrest.collection.IsEmptyCollection.empty;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class ServiceDeskAdminMailInfoTest extends BaseServiceDeskWebDriverTest {
    private ServiceDeskAdminMailInfoPage page;
    /**
     * Taken from the shared static backdoor when each test instance is created; it reads and
     * resets the stored email settings directly, without going through the UI.
     */
    private ServiceDeskGlobalPropertiesBackdoorClient client = backdoor.sdGlobalPropertiesBackdoor();

    /**
     * A RuleChain holding a single outer rule. Two tests change the flags listed here. tearDown
     * enables the customer-creation flag and disables the stripping-rules flag, which is what
     * customer_create_modes_are_visible and trimming_mode_settings_functional expect at start:
     * three create options and two trimming options.
     */
    @ClassRule
    public static TestRule feature = RuleChain.outerRule(new FeatureFlagRule(backdoor.getTestkit(),
            Sets.newHashSet(SDIntegrationTestFeatureFlags.OUTSIDER_COMMENTS(),
                    SDIntegrationTestFeatureFlags.WHO_CREATE_CUSTOMERS_BY_EMAIL_SETTING()),
            Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_STRIPPING_RULES())));

    @Fixture
    private UserFixture user = UserFixture.createUser().groups("jira-administrators").build();

    @Before
    public void before() {
        // Each test gets its own page object. Tests keep using it after refreshCurrentPage rather
        // than logging in again.
        page = login(user, ServiceDeskAdminMailInfoPage.class);
    }

    /**
     * Restores all four settings and the two feature flags that tests here change after every
     * test, whether or not that test touched them. A test that fails midway therefore does not
     * leak its value.
     */
    @After
    public void tearDown() {
        client.resetEmailRequestsFormattingEnabled();
        client.resetOutsiderCommentsEnabled();
        client.resetEmailRequestsTrimmingMode();
        client.resetEmailRequestCreateCustomerMode();
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_STRIPPING_RULES());
        backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.WHO_CREATE_CUSTOMERS_BY_EMAIL_SETTING());
    }

    @Test
    public void outsider_comments_settings_visible() {
        assertThat(page.isOutsiderCommentsEnabledVisible(), is(true));
        assertThat(page.isOutsiderCommentsDisabledVisible(), is(true));
    }

    @Test
    public void outsider_comments_settings_functional() {
        // The reset happens after before() has already loaded the page, so the refresh below is
        // what makes the radio buttons show the reset value of true.
        client.resetOutsiderCommentsEnabled();
        assertThat(client.getOutsiderCommentsEnabled(), is(true));

        refreshCurrentPage();

        page.disableOutsiderComments();

        assertThat(client.getOutsiderCommentsEnabled(), is(false));

        page.enableOutsiderComments();

        assertThat(client.getOutsiderCommentsEnabled(), is(true));
    }

    @Test
    public void email_formatting_settings_visible() {
        assertThat(page.isFormattingEnabledVisible(), is(true));
        assertThat(page.isFormattingDisabledVisible(), is(true));
    }

    @Test
    public void email_formatting_settings_functional() {
        // Same reset-then-refresh order as the outsider comments test; the default here is also
        // true.
        client.resetEmailRequestsFormattingEnabled();
        assertThat(client.getEmailRequestsFormattingEnabled(), is(true));

        refreshCurrentPage();

        page.disableFormatting();

        assertThat(client.getEmailRequestsFormattingEnabled(), is(false));

        page.enableFormatting();

        assertThat(client.getEmailRequestsFormattingEnabled(), is(true));
    }

    @Test
    public void trimming_mode_settings_functional() {
        // With the stripping-rules flag off there are exactly two options, in order. option-0
        // carries SMART, and option-1 maps to NONE below.
        List<String> trimmingModeRadioButtonIds = page.findTrimmingModeRadioButtonIds();

        assertThat(trimmingModeRadioButtonIds, IsIterableContainingInOrder.contains("sd-trimming-option-0", "sd-trimming-option-1"));

        assertThat(page.getTrimmingModeValue("sd-trimming-option-0"), is("SMART"));

        client.resetEmailRequestsTrimmingMode();
        assertThat(client.getEmailRequestsTrimmingMode(), is("SMART"));

        refreshCurrentPage();

        // The click alone saves the change: the backdoor read right after already sees NONE, and
        // clicking option-0 then stores SMART again.
        page.clickTrimmingModeRadioButton("sd-trimming-option-1");

        assertThat(client.getEmailRequestsTrimmingMode(), is("NONE"));

        page.clickTrimmingModeRadioButton("sd-trimming-option-0");

        assertThat(client.getEmailRequestsTrimmingMode(), is("SMART"));
    }

    @Test
    public void trimming_modes_are_visible_when_flag_enabled() {
        // Enabling the flag adds a third option and shifts the positional ids. option-0 becomes
        // CUSTOM, option-1 SMART and option-2 NONE, so the same id selects a different mode
        // depending on the flag.
        backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_STRIPPING_RULES());

        refreshCurrentPage();

        List<String> trimmingModeRadioButtonIds = page.findTrimmingModeRadioButtonIds();

        assertThat(trimmingModeRadioButtonIds, IsIterableContainingInOrder.contains("sd-trimming-option-0", "sd-trimming-option-1", "sd-trimming-option-2"));

        assertThat(page.getTrimmingModeValue("sd-trimming-option-1"), is("SMART"));

        client.resetEmailRequestsTrimmingMode();
        assertThat(client.getEmailRequestsTrimmingMode(), is("SMART"));

        refreshCurrentPage();

        page.clickTrimmingModeRadioButton("sd-trimming-option-2");

        assertThat(client.getEmailRequestsTrimmingMode(), is("NONE"));

        page.clickTrimmingModeRadioButton("sd-trimming-option-0");

        assertThat(client.getEmailRequestsTrimmingMode(), is("CUSTOM"));

        // Ends on option-1 so the stored mode is SMART again, its reset value.
        page.clickTrimmingModeRadioButton("sd-trimming-option-1");

        assertThat(client.getEmailRequestsTrimmingMode(), is("SMART"));
    }

    @Test
    public void customer_create_modes_are_visible() {
        // Three options in fixed order: option-0 is YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP (the reset
        // value), option-1 is YES_ONLY_PUBLIC_SIGNUP and option-2 is NO_NEVER.
        List<String> customerCreateRadioButtons = page.findCustomerCreateRadioButtonIds();

        assertThat(customerCreateRadioButtons, IsIterableContainingInOrder.contains(
                "sd-customer-create-option-0", "sd-customer-create-option-1", "sd-customer-create-option-2"
        ));

        assertThat(page.getCustomerCreateValue("sd-customer-create-option-0"), is("YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP"));

        client.resetEmailRequestCreateCustomerMode();
        assertThat(client.getEmailRequestCreateCustomerMode(), is("YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP"));

        refreshCurrentPage();

        page.clickCustomerCreateRadioButtons("sd-customer-create-option-2");

        assertThat(client.getEmailRequestCreateCustomerMode(), is("NO_NEVER"));

        page.clickCustomerCreateRadioButtons("sd-customer-create-option-0");

        assertThat(client.getEmailRequestCreateCustomerMode(), is("YES_ALWAYS_AGENTS_OR_PUBLIC_SIGNUP"));

        // Leaves the stored mode at YES_ONLY_PUBLIC_SIGNUP; tearDown resets it to the default.
        page.clickCustomerCreateRadioButtons("sd-customer-create-option-1");

        assertThat(client.getEmailRequestCreateCustomerMode(), is("YES_ONLY_PUBLIC_SIGNUP"));
    }

    @Test
    public void customer_create_modes_are_not_visible_when_flag_disabled() {
        // The refresh is needed because the page was rendered in before() while the flag was still
        // on.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.WHO_CREATE_CUSTOMERS_BY_EMAIL_SETTING());

        refreshCurrentPage();

        // An empty id list means the page rendered no customer-creation radio buttons at all.
        assertThat(page.findCustomerCreateRadioButtonIds(), empty());
    }
}

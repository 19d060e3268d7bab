/*
 * Checks that the misconfiguration-preconditions endpoint returns the "Customer notifications
 * missing" error alert to the admin user, but not to the user waldo, for the project KUDOS. The
 * class rule chain first restores a data set with no default notification rules, then enables the
 * custom email notifications cut-over feature flag on top of it. setUp builds a fresh client
 * before each test, and each test picks the user to log in as before it queries.
 */
package it.com.tormevex.servicedesk.rest.notifications;

import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.webtest.client.MisconfigurationPreconditionsClient;
import com.atlassian.servicedesk.webtest.fixtures.json.models.misconfigurationprecondition.Alert;
import com.atlassian.servicedesk.webtest.fixtures.json.models.misconfigurationprecondition.AlertSeverity;
import com.atlassian.servicedesk.webtest.fixtures.json.models.misconfigurationprecondition.PreconditionCheckResponse;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.NoDefaultNotificationRulesDataSet;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.core.IsNot.not;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
@Category(CanAffectOtherTests.class)
public class DefaultNotificationRulePreconditionTest extends AutomationRestTest {

    /**
     * The alert both tests look for: error severity, title text and key; hasItem matches it
     * against the returned alert list.
     */
    private final static Alert EXPECTED_ALERT = new Alert(new AlertSeverity("ErrorAlert"), "Customer notifications missing", "defaultNotificationRuleAlert");

    /**
     * The outer rule runs first, so the data restore happens before the feature flag is applied;
     * because the field is static this happens once for the class.
     */
    @ClassRule
    public static TestRule testRule = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, NoDefaultNotificationRulesDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Lists.newArrayList(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER().featureKey())));

    /**
     * Static, but reassigned in setUp before every test, so each test starts from a new client.
     */
    private static MisconfigurationPreconditionsClient misconfigurationPreconditionsClient;

    @Before
    public void setUp() throws Exception {
        misconfigurationPreconditionsClient = new MisconfigurationPreconditionsClient(environmentData());
    }

    @Test
    public void testGetMisconfigurationPreconditionsAlert__returns_notification_rule_error_for_admin() throws Exception {
        // Both the username and the password given are "admin".
        misconfigurationPreconditionsClient.as("admin", Option.some("admin"));

        Either<ClientResponse, PreconditionCheckResponse> response = misconfigurationPreconditionsClient.getMisconfigurationPreconditionAlert("KUDOS");

        // right().get() unwraps the Right, so an error response fails the test at this point
        // instead of in the matcher.
        assertThat(response.right().get().getAlerts(), hasItem(EXPECTED_ALERT));
    }

    @Test
    public void testGetMisconfigurationPreconditionsAlert__returns_no_alert_for_agent() throws Exception {
        misconfigurationPreconditionsClient.as("waldo", Option.some("waldo"));

        Either<ClientResponse, PreconditionCheckResponse> response = misconfigurationPreconditionsClient.getMisconfigurationPreconditionAlert("KUDOS");

        // Only the absence of this one alert is checked; other alerts may still be returned for
        // waldo.
        assertThat(response.right().get().getAlerts(), not(hasItem(EXPECTED_ALERT)));
    }
}

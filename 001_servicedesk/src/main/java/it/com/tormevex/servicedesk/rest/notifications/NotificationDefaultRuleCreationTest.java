/*
 * Verifies that creating a service desk project sets up default notification rules, and that the
 * organisation-added rule is left out when the customer organisation feature flag is off. A class
 * rule turns that flag on for the class, fixtures create an admin and a project, and setUp builds
 * the preconditions client. Each test logs both the preconditions client and the notifications
 * backdoor client in as the admin, expects no misconfiguration alerts for the project, and fetches
 * its default rules by project id.
 */
package it.com.tormevex.servicedesk.rest.notifications;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.NotificationDefaultRuleListResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.MisconfigurationPreconditionsClient;
import com.atlassian.servicedesk.webtest.fixtures.json.models.misconfigurationprecondition.PreconditionCheckResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.Arrays;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static org.hamcrest.collection.IsEmptyCollection.empty;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;

/**
 * This test verifies the creation of the notification rules when a project is created
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class NotificationDefaultRuleCreationTest extends BaseServiceDeskIntegrationTest {

    /**
     * With the flag on, the fixture project is created while organisation participants are
     * enabled.
     */
    @ClassRule
    public static TestRule testRule = new ServiceDeskFeatureFlagRule(backdoor, Arrays.asList(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS().featureKey()));

    /**
     * Compared literally with each rule's name, so it has to match the stored name exactly.
     */
    private static final String ADDED_ORGANIZATION_RULE_NAME = "sd.notification.default.rule.request.organisation.added.name";
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withUser(admin, ADMIN, AGENT)
            .build();

    /**
     * Static, but replaced before every test in setUp.
     */
    private static MisconfigurationPreconditionsClient misconfigurationPreconditionsClient;

    @Before
    public void setUp() throws Exception {
        misconfigurationPreconditionsClient = new MisconfigurationPreconditionsClient(environmentData());
    }

    @Test
    public void testProjectCreation__has_default_notification_rules() throws Exception {
        // Both clients must be logged in with the admin's credentials before they query, since the
        // alert and rule lookups are made as that user.
        misconfigurationPreconditionsClient.as(admin.get().getUsername(), Option.some(admin.get().getPassword()));
        backdoor.notificationsBackdoorClient().as(admin.get().getUsername(), Option.some(admin.get().getPassword()));

        Either<ClientResponse, PreconditionCheckResponse> alertResponse = misconfigurationPreconditionsClient.getMisconfigurationPreconditionAlert(project.get().getProjectKey());
        Either<ClientResponse, NotificationDefaultRuleListResponse> ruleResponse = backdoor.notificationsBackdoorClient().getDefaultRules(project.get().getProjectId());

        // An empty alert list means no misconfiguration alert was raised for the new project, the
        // "Customer notifications missing" one included.
        assertThat(alertResponse.right().get().getAlerts(), is(empty()));
        assertThat(ruleResponse.isRight(), is(true));
        // The expected set of default rules is checked by the shared helper, which the
        // project-type-change test also uses.
        NotificationDefaultRuleTestHelper.assertDefaultRules(ruleResponse.right().get().getDefaultRules());
    }

    @Test
    public void projectCreationShouldNotContainOrganizationRule_if_OrganizationFeatureFlagDisable() {
        // The flag is switched off for the whole site before the project is built, so that project
        // is created without it.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS());
        try {
        // Built by hand inside the test rather than as a field fixture, so it is created only
        // after the flag has been disabled.
        SDProjectFixture testProject = SDProjectFixture.createProject(admin)
                .withUser(admin, ADMIN, AGENT)
                .build();
        misconfigurationPreconditionsClient.as(admin.get().getUsername(), Option.some(admin.get().getPassword()));
        backdoor.notificationsBackdoorClient().as(admin.get().getUsername(), Option.some(admin.get().getPassword()));

        Either<ClientResponse, PreconditionCheckResponse> alertResponse = misconfigurationPreconditionsClient.getMisconfigurationPreconditionAlert(testProject.get().getProjectKey());
        Either<ClientResponse, NotificationDefaultRuleListResponse> ruleResponse = backdoor.notificationsBackdoorClient().getDefaultRules(testProject.get().getProjectId());

        assertThat(alertResponse.right().get().getAlerts(), is(empty()));
        assertThat(ruleResponse.isRight(), is(true));
        // Looks for any default rule whose name equals the organisation-added rule name.
        boolean isContainOrganizationRule = ruleResponse.right().get().getDefaultRules().stream()
                .anyMatch(rule -> rule.getRuleName().equals(ADDED_ORGANIZATION_RULE_NAME));
        assertFalse(isContainOrganizationRule);
        } finally {
        // Runs in finally so the flag is turned back on even when an assertion fails, keeping it
        // enabled for later tests.
        backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS());
        }
    }
}

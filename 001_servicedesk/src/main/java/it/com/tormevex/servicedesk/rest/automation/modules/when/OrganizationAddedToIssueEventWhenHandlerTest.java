/*
 * Integration test that checks the organization-added automation "when" handler sends a rule
 * message naming the request's issue key and every organization shared onto it. The stateless
 * runner builds the fixture fields: an admin, a customer user, a project giving them their roles,
 * and two organizations that each hold the customer in that project. A class rule turns on the
 * customer-organization participants feature flag for the whole class. The test registers the
 * handler as the admin, then, as the customer, creates a request and shares it with both
 * organizations. It polls for one message and checks its values. The handler must be registered
 * before the share, or the event would happen with no rule listening.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.client.organization.ShareParticipantsResourceClient;
import it.com.tormevex.servicedesk.client.organization.request.ShareParticipantsRequest;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.AutomationBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RestClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.List;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
@SuppressWarnings("unchecked")
public class OrganizationAddedToIssueEventWhenHandlerTest extends AutomationRestTest {
    private static final String BANANA_ORG_NAME = "bananaOrg";
    private static final String DURIAN_ORG_NAME = "durianOrg";
    private static final String ISSUE_KEY = "issueKey";
    private static final String ORGANIZATION_RULESET_NAME = "Organization participant added";
    private static final String NEW_ORGANIZATION_PARTICIPANTS_MESSAGE_KEY = "newOrganisationParticipantsKeys";

    /**
     * These clients are taken once per test instance from the inherited helpers and the static
     * backdoor, and each is logged in as a different user before use.
     */
    private final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
    private final RestClient automationClient = getAutomationClient();
    private final AutomationBackdoorClient automationBackdoorClient = getAutomationBackdoorClient();
    private final ShareParticipantsResourceClient shareParticipantsClient = backdoor.shareParticipantsClient();

    private static final String MODULE_KEY = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin";
    private static final String COMPLETE_WHEN_HANDLER_KEY = MODULE_KEY + ":organisation-added-to-issue-when-handler";

    /**
     * Enables the customer-organization participants flag around every test in the class.
     */
    @ClassRule
    public static TestRule testRule = RuleChain.outerRule(
            new FeatureFlagRule(
                    backdoor.getTestkit(),
                    Sets.newHashSet(
                            SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS()
                    )
            )
    );

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private UserFixture user = UserFixture.createUser().build();

    /**
     * The admin gets both admin and agent roles, while the other user is only a customer, so the
     * request is raised and shared from the customer side.
     */
    @Fixture
    private SDProjectFixture testProject =
            SDProjectFixture.createProject(admin)
                    .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
                    .withUser(user, UserRole.CUSTOMER)
                    .build();

    /**
     * Both organizations are tied to the test project and contain the customer, which makes them
     * the targets of the share below.
     */
    @Fixture
    private CustomerOrganizationFixture bananaOrg =
            CustomerOrganizationFixture.newOrganization()
                    .name(BANANA_ORG_NAME)
                    .project(testProject)
                    .user(user)
                    .build();

    @Fixture
    private CustomerOrganizationFixture durianOrg =
            CustomerOrganizationFixture.newOrganization()
                    .name(DURIAN_ORG_NAME)
                    .project(testProject)
                    .user(user)
                    .build();

    @Test
    public void ruleMessageResponseShouldContainAddedOrganization_if_WhenAddedOrganizationParticipantsIsTriggered() {
        // The action id is built from the project id so that polling finds only this rule's
        // messages.
        final String whenActionId = getUniqueWhenActionId(testProject.get().getProjectId().toString());

        setupAddedOrganizationWhen(whenActionId);

        // Both organization ids go into one share call, so one message is expected to list both.
        final List<Integer> shareOrgIds = Lists.newArrayList(bananaOrg.get().getOrgId(), durianOrg.get().getOrgId());
        final String issueKey = createRequest(user).getIssueKey();
        shareRequest(user, issueKey, shareOrgIds);

        // Asks for the results recorded under this when-action id, expecting exactly one message.
        List<RuleMessageResponse> results = automationBackdoorClient.pollForResultsDefaultTimeout(whenActionId, 1);
        MatcherAssert.assertThat("There is a single rule message response", results.size(), CoreMatchers.is(1));
        Map<String, String> responseData = results.get(0).getAllValues();
        MatcherAssert.assertThat("The response must contain correct issueKey", responseData.get(ISSUE_KEY), CoreMatchers.is(issueKey));
        // containsString only checks that the id text appears somewhere in the value, so the order
        // and format of the stored list are not checked: for ids 3 and 7, a value such as "[7,3]"
        // passes both checks.
        MatcherAssert.assertThat("The response's added organization data must contain bananaOrgId ", responseData.get(NEW_ORGANIZATION_PARTICIPANTS_MESSAGE_KEY), CoreMatchers.containsString(String.valueOf(bananaOrg.get().getOrgId())));
        MatcherAssert.assertThat("The response's added organization data must contain durianOrgId ", responseData.get(NEW_ORGANIZATION_PARTICIPANTS_MESSAGE_KEY), CoreMatchers.containsString(String.valueOf(durianOrg.get().getOrgId())));
    }

    private void setupAddedOrganizationWhen(final String whenActionId) {
        // Both clients must be authenticated as the admin before setupWhenTest creates the rule.
        automationClient.as(admin.get().getUsername(), Option.some(admin.get().getPassword()));
        getBackdoorClient().as(admin.get().getUsername(), Option.some(admin.get().getPassword()));

        Map<String, String> whenData = Maps.newHashMap();
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(testProject.get().getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(admin.get().getUsername());

        // The rule runs as the admin in the project context and takes no handler-specific
        // configuration.
        getTestHelper()
                .setupWhenTest(ORGANIZATION_RULESET_NAME, projectContext, userContext, COMPLETE_WHEN_HANDLER_KEY, whenData, whenActionId);
    }

    /**
     * Logs the customer into the request client, then passes the same credentials with the project
     * to the helper that raises the request.
     */
    private CustomerRequestDTO createRequest(final UserFixture user) {
        customerRequestClient.loginAs(user.get().getUsername(), user.get().getPassword());
        return getCustomerRequestTestHelper().createRequest(user.get().getUsername(), user.get().getPassword(), customerRequestClient, testProject.get(), "Get IT help", "My Issue", "My Issue Description");
    }

    /**
     * Shares the request as the given user with the listed organizations, which is the action that
     * should fire the handler.
     */
    private void shareRequest(final UserFixture user, final String issueKey, final List<Integer> orgIds) {
        ShareParticipantsRequest shareParticipantsRequest = new ShareParticipantsRequest();
        shareParticipantsRequest.setOrganisationIds(orgIds);

        shareParticipantsClient.asUser(user.get());
        // The Either is right on success; the left side carries the raw ClientResponse.
        Either<ClientResponse, Map> response = shareParticipantsClient.share(issueKey, shareParticipantsRequest);
        // Failing here stops the test before polling, so a rejected share shows up as an assertion
        // error instead of a poll that finds no message.
        Assert.assertTrue(response.isRight());
    }
}

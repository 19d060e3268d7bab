/*
 * Integration test checking that a service desk automation rule's user-role if condition set to
 * "customer" matches a user who is not the reporter but belongs to a customer organization the
 * request was shared with. The reporter creates a request through the customer request client and
 * shares it with the organization. A rule set is then built with the if condition and a manual
 * when trigger, and fired with the organization member as the current user. The test passes when
 * the if action is seen as triggered.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.google.common.collect.Lists;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.client.organization.ShareParticipantsResourceClient;
import it.com.tormevex.servicedesk.client.organization.request.ShareParticipantsRequest;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class UserTypeOrganizationIfConditionTest extends AutomationRestTest
{
    private static final String GET_IT_HELP = "Get IT help";
    // Class rule wrapping every test in a FeatureFlagRule given the single customer-organization
    // group participants flag.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(
            new FeatureFlagRule(backdoor.getTestkit(),
                    Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())));


    private final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
    private final ShareParticipantsResourceClient shareParticipantsClient = backdoor.shareParticipantsClient();

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();
    @Fixture
    private UserFixture customerInOrg = UserFixture.createUser().build();
    @Fixture
    private UserFixture reporter  = UserFixture.createUser().build();

    // The reporter is a project customer, while customerInOrg gets no project role here and is
    // linked only through the organization below, which is the relation the test exercises.
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(reporter, UserRole.CUSTOMER)
            .build();

    // The organization gets a random ten-letter name, belongs to the test project and holds both
    // customer users.
    @Fixture
    private CustomerOrganizationFixture testOrg = CustomerOrganizationFixture.newOrganization()
            .name(RandomStringUtils.randomAlphabetic(10))
            .project(testProject)
            .user(reporter)
            .user(customerInOrg)
            .build();

    @Test
    public void ifConditionShouldPass_IfCustomerInOrg()
    {
        // The automation and backdoor REST clients both act as "admin" before the rule set is
        // created and triggered.
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());

        String issueKey = createITHelpRequest(reporter).getIssueKey();

        // Sharing is done as the reporter; a Right result carries the success map and a Left the
        // raw ClientResponse, so the assertion stops the test if sharing failed.
        Either<ClientResponse, Map> result = shareRequestWithOrganization(reporter, issueKey,
                Lists.newArrayList(testOrg));
        Assert.assertTrue(result.isRight());

        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "customer");

        Map<String, String> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issueKey);
        // The rule message names the organization member, not the reporter, as the current user,
        // so the condition is evaluated against that member.
        ruleMessageData.put("currentUserUserKey", customerInOrg.get().getUserKey());

        // Builds "if-test-action" plus the project id plus ten random letters, e.g. project 10000
        // gives "if-test-action10000" followed by the letters, so polling sees only this run's
        // action.
        String ifActionId = getUniqueIfActionId(String.valueOf(testProject.get().getProjectId()));

        processRule(ifData, ruleMessageData, ifActionId);

        // A triggered action means the if condition passed for the organization member.
        Assert.assertTrue("The customer user type should match for user in org", getAutomationBackdoorClient().pollForActionWasTriggered(ifActionId));
    }

    // Logs the shared customerRequestClient in as the given user, so later calls on that client
    // run as that user, then creates a "Get IT help" request with an empty field map.
    private CustomerRequestDTO createITHelpRequest(UserFixture userFixture)
    {
        customerRequestClient.loginAs(userFixture.get().getUsername(), userFixture.get().getPassword());
        return customerRequestClient.createRequestByRequestType(testProject.get() , GET_IT_HELP , new HashMap<>());
    }

    // Only organization ids go into the share request, in list order, and the call is made as the
    // given user.
    private Either<ClientResponse, Map> shareRequestWithOrganization(UserFixture user, String issueKey, List<CustomerOrganizationFixture> organizations)
    {
        ShareParticipantsRequest shareRequest = new ShareParticipantsRequest();
        shareRequest.setOrganisationIds(organizations.stream().map(org -> org.get().getOrgId()).collect(Collectors.toList()));
        return shareParticipantsClient.asUser(user.get()).share(issueKey, shareRequest);
    }


    // The rule set must exist before its when handler is triggered. The when id is shared by both
    // calls, so the manual trigger reaches this rule. Polling the returned rule set id lets the
    // caller check the action only after the execution is polled.
    private void processRule(Map<String, String> ifData, Map<String, String> ruleMessageData, String ifActionId)
    {
        long projectId = testProject.get().getProjectId();

        String ifModuleKey="com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:sd-user-role-if-condition";
        String whenId = getIfWhenIdForProject(projectId);

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectId);
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        long ruleSetId = getTestHelper().setupIfTest("User type if condition test succeeds", projectContext, userContext, ifModuleKey,
                ifData, whenId, ifActionId).getId();

        getAutomationBackdoorClient().triggerWhenHandler("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                whenId, ruleMessageData);

        getTestHelper().pollRuleExecution(ruleSetId);

    }

}

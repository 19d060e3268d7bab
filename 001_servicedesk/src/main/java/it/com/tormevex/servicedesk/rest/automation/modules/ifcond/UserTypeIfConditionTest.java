/*
 * Tests the Service Desk user-role if condition, which sorts the user in a rule message into
 * customer, non_customer, no_access or agent. Each test creates an issue in an ITIL project, puts
 * the expected role type in the if data and, in most tests, a current user key in the rule
 * message. It then runs the rule through processRule and checks whether the action fired. A
 * feature-flag rule turns on outsider comments around each test, and one test turns it off to show
 * how the non_customer result changes. Waldo is a project customer, patricia is project admin and
 * agent, and the fixture admin is Jira admin and agent.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.google.common.collect.ImmutableSet;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.SDTemplateType;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class UserTypeIfConditionTest extends AutomationRestTest {
    /**
     * Turns the outsider-comments flag on for each test, so the tests run with it on unless a test
     * turns it off.
     */
    @Rule
    public TestRule rule = new FeatureFlagRule(
            backdoor.getTestkit(), ImmutableSet.of(
            SDIntegrationTestFeatureFlags.OUTSIDER_COMMENTS()));

    @Fixture private UserFixture admin = UserFixture.createUser().build();
    @Fixture private UserFixture patricia = UserFixture.createUser().build();

    @Fixture private UserFixture waldo = UserFixture.createUser().build();
    @Fixture private UserFixture ronald = UserFixture.createUser().build();

    @Fixture private SDProjectFixture projectFixture = SDProjectFixture.createProject(admin)
        .withTemplate(SDTemplateType.ITIL)
        .withUser(admin, UserRole.JIRA_ADMIN, UserRole.AGENT)
        .withUser(patricia, UserRole.ADMIN, UserRole.AGENT)
        .withUser(waldo, UserRole.CUSTOMER)
        .withUser(ronald, UserRole.CUSTOMER)
        .build();

    /**
     * The project and its id are read into fields that every test and processRule use.
     */
    private ProjectResponse projectOne = projectFixture.get();
    private Long projectOneId = projectOne.getProjectId();

    /**
     * Before each test the automation and backdoor clients act as the fixture admin; the agent
     * tests switch them to patricia.
     */
    @Before
    public void setUp() {
        getAutomationClient().as(admin.get().getUsername(), Option.none());
        getBackdoorClient().as(admin.get().getUsername(), Option.none());
    }

    @Test
    public void if_succeeds_customer_user_type_matches() {
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        // Making waldo the reporter is what lets him count as a customer on this issue; the
        // no_access test below does the same and expects no match.
        ResourceRef reporter = ResourceRef.withName(waldo.get().getUsername());
        IssueFields fields = new IssueFields().reporter(reporter);
        backdoor.issues().setIssueFields(issue.key(), fields);

        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "customer");
        Map<String, String> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        // The current user is given by user key, not username, in the rule message.
        ruleMessageData.put("currentUserUserKey", waldo.get().getUserKey());
        String ifActionId = getUniqueIfActionId(projectOneId.toString());

        processRule(ifData, ruleMessageData, ifActionId);

        //assert
        Assert.assertTrue("The customer user type does not match", getAutomationBackdoorClient().pollForActionWasTriggered(ifActionId));
    }

    @Test
    public void if_succeeds_non_customer_user_type_matches_when_outsider_feature_disabled() {
        // With outsider comments turned off, waldo is not the reporter and is expected to count as
        // non_customer, while the no_access test with the flag on expects the same setup to count
        // as no_access.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.OUTSIDER_COMMENTS());

        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "non_customer");
        Map<String, String> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        ruleMessageData.put("currentUserUserKey", waldo.get().getUserKey());
        String ifActionId = getUniqueIfActionId(projectOneId.toString());

        processRule(ifData, ruleMessageData, ifActionId);

        //assert
        Assert.assertTrue("The non_customer user type does not match", getAutomationBackdoorClient().pollForActionWasTriggered(ifActionId));
    }

    @Test
    public void if_succeeds_non_customer_user_type_matches() {
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "non_customer");
        Map<String, String> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        // Patricia is project admin and agent, so she is expected to count as non_customer even
        // with the flag on.
        ruleMessageData.put("currentUserUserKey", patricia.get().getUserKey());
        String ifActionId = getUniqueIfActionId(projectOneId.toString());

        processRule(ifData, ruleMessageData, ifActionId);

        //assert
        Assert.assertTrue("The non_customer user type does not match", getAutomationBackdoorClient().pollForActionWasTriggered(ifActionId));
    }

    @Test
    public void if_succeeds_no_access_user_type_matches() {
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "no_access");
        Map<String, String> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        // Waldo is a project customer but not the reporter of this issue, and with outsider
        // comments on he is expected to count as no_access.
        ruleMessageData.put("currentUserUserKey", waldo.get().getUserKey());
        String ifActionId = getUniqueIfActionId(projectOneId.toString());

        processRule(ifData, ruleMessageData, ifActionId);

        //assert
        Assert.assertTrue("The no_access user type does not match", getAutomationBackdoorClient().pollForActionWasTriggered(ifActionId));
    }

    @Test
    public void if_succeeds_no_access_user_type_not_match_customer() throws InterruptedException {
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        ResourceRef reporter = ResourceRef.withName(waldo.get().getUsername());
        IssueFields fields = new IssueFields().reporter(reporter);
        backdoor.issues().setIssueFields(issue.key(), fields);

        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "no_access");
        Map<String, String> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        ruleMessageData.put("currentUserUserKey", waldo.get().getUserKey());
        String ifActionId = getUniqueIfActionId(projectOneId.toString());

        processRule(ifData, ruleMessageData, ifActionId);
        // A missing action cannot be polled for, so the test waits a fixed second and then checks
        // once.
        Thread.sleep(1000L);

        //assert
        Assert.assertFalse("The no_access user type matches", getAutomationBackdoorClient().actionWasTriggered(ifActionId));
    }

    @Test
    public void if_succeeds_agent_user_type_matches() {
        // No current user key is put in the rule message here; the clients act as patricia, and
        // the agent type is expected to match.
        getAutomationClient().as(patricia.get().getUsername(), Option.none());
        getBackdoorClient().as(patricia.get().getUsername(), Option.none());
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "agent");
        Map<String, String> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        String ifActionId = getUniqueIfActionId(projectOneId.toString());

        processRule(ifData, ruleMessageData, ifActionId);

        //assert
        Assert.assertTrue("The agent user type does not match", getAutomationBackdoorClient().pollForActionWasTriggered(ifActionId));
    }

    @Test
    public void if_succeeds_agent_user_type_not_match_customer() throws InterruptedException {
        // The same switch to patricia as above, but the password is supplied this time; an agent
        // must not match the customer type.
        getAutomationClient().as(patricia.get().getUsername(), Option.some(patricia.get().getPassword()));
        getBackdoorClient().as(patricia.get().getUsername(), Option.some(patricia.get().getPassword()));
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "customer");
        Map<String, String> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        String ifActionId = getUniqueIfActionId(projectOneId.toString());

        processRule(ifData, ruleMessageData, ifActionId);
        Thread.sleep(1000L);
        //assert
        Assert.assertFalse("The agent user type is not supposed to match customer", getAutomationBackdoorClient().actionWasTriggered(ifActionId));
    }

    private void processRule(Map<String, String> ifData, Map<String, String> ruleMessageData, String ifActionId) {
        //create rule
        String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:sd-user-role-if-condition";
        // The when-handler id is shared with the triggerWhenHandler call below and must match it
        // for the trigger to reach this rule.
        String whenId = "ifSucceedsWhen" + projectOneId;
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOneId);
        // The rule runs as the fixture admin's user key, which is separate from the current user
        // in the rule message that the condition judges.
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(admin.get().getUserKey());
        // The rule set joins the manual when handler, the user-role if condition with the given
        // data, and the action named by ifActionId.
        long ruleSetId = getTestHelper().setupIfTest("User type if condition test succeeds", projectContext, userContext,
            ifModuleKey, ifData, whenId, ifActionId).getId();

        //trigger rule
        getAutomationBackdoorClient().triggerWhenHandler("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenId, ruleMessageData);
        // Blocks until the rule set has run, so the caller's assertion or fixed wait starts from a
        // finished run.
        getTestHelper().pollRuleExecution(ruleSetId);
    }
}

/*
 * Checks the link type if condition of Service Desk automation. Before each test two service desks
 * with an admin user are set up, the "Blocks" link type is looked up, and a site dark feature flag
 * is enabled, then disabled after the test. Each test links a problem issue from the second
 * project to an incident issue from the first, registers a rule in the first project with a link
 * type id and direction, and fires it manually with a payload that names the problem issue and its
 * link types. The assertion reads whether the rule's unique if action fired.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.fugue.Pair;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.IssueLinkType;
import com.atlassian.jira.testkit.client.restclient.LinkIssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkRequest;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class LinkTypeIfConditionTest extends AutomationRestTest {

    /**
     * Site-wide dark feature flag; it is enabled in setUpTest and disabled in tearDown around
     * every test.
     */
    private static final String AUTOMATION_IF_ISSUE_LINK_TYPE_FEATURE_FLAG = "sd.automation.if.issue.link.type.phase2.enabled";

    private IssueClient issueClient = new IssueClient(getEnvironmentData());
    private LinkIssueClient linkIssueClient = new LinkIssueClient(getEnvironmentData());
    private ProjectResponse projectOne;
    private ProjectResponse projectTwo;
    /**
     * Set in setUpTest to the "Blocks" type; its id is used both in the if configuration and in
     * the trigger payload.
     */
    private IssueLinkType issueLinkType;
    private String actionIdToBeTriggered;

    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    private TestDataContext testDataContext;

    @Before
    public void setUpTest() {
        // get() throws NoSuchElementException if no link type is named exactly "Blocks".
        issueLinkType = getIssueLinkTypeClient().getIssueLinkTypes().issueLinkTypes.stream().filter(t -> t.name.equals("Blocks")).findFirst().get();
        testDataContext = IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser();
        final IntegrationTestSetupResponse setUpResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());

        // The first project holds the rule and the incident issue; the second holds the problem
        // issue.
        projectOne = setUpResponse.getProjectSetupResponses().get(0);
        projectTwo = setUpResponse.getProjectSetupResponses().get(1);

        actionIdToBeTriggered = getUniqueIfActionId(projectOne.getProjectId().toString());
        backdoor.darkFeatures().enableForSite(AUTOMATION_IF_ISSUE_LINK_TYPE_FEATURE_FLAG);
    }

    @After
    public void tearDown() {
        backdoor.darkFeatures().disableForSite(AUTOMATION_IF_ISSUE_LINK_TYPE_FEATURE_FLAG);
    }

    @Test
    public void if_succeeds_link_type_matches() {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        Issue problemIssue = createProblemIssue();
        Issue incidentIssue = createIncidentIssue();
        Pair<String, String> actualLinkTypePair = linkProblemIncident(problemIssue, incidentIssue);

        String linkTypeId = issueLinkType.id.toString();
        String direction = "outward";
        // The condition asks for the outward direction of "Blocks", while the payload lists that
        // type with direction "inward", and the assertion expects the action to fire.
        processRule(problemIssue, linkTypeId, direction, actualLinkTypePair);

        Assert.assertTrue("The problem issue's link type matches 'link type = blocks'",
                getAutomationBackdoorClient().actionWasTriggered(actionIdToBeTriggered));
    }

    @Test
    public void if_fails_link_type_not_match() {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        Issue problemIssue = createProblemIssue();
        Issue incidentIssue = createIncidentIssue();
        Pair<String, String> actualLinkTypePair = linkProblemIncident(problemIssue, incidentIssue);

        String linkTypeId = issueLinkType.id.toString();
        String direction = "inward";
        // Same setup with the condition asking for the inward direction, and the assertion expects
        // the action not to fire.
        processRule(problemIssue, linkTypeId, direction, actualLinkTypePair);

        Assert.assertFalse("The problem issue's link type doesn't match 'link type = is blocked by'",
                getAutomationBackdoorClient().actionWasTriggered(actionIdToBeTriggered));

    }

    /**
     * Links the two issues with the "Blocks" type and returns the type id paired with "inward";
     * the direction in the pair is fixed and is what processRule puts in the trigger payload.
     */
    private Pair<String, String> linkProblemIncident(Issue problemIssue, Issue incidentIssue) {
        LinkRequest linkRequest = new LinkRequest(ResourceRef.withName("Blocks"), ResourceRef.withId(problemIssue.id), ResourceRef.withId(incidentIssue.id), null);
        linkIssueClient.linkIssues(linkRequest);

        return  Pair.pair(issueLinkType.id.toString(), "inward");
    }

    /**
     * The incident issue goes in the first project, which the rule is scoped to.
     */
    private Issue createIncidentIssue() {
        final IssueCreateResponse incidentIssueResponse = backdoor.issues().createIssue(projectOne.getProjectKey(), "IncidentIssue");

        return issueClient.get(incidentIssueResponse.key, Issue.Expand.transitions);
    }

    private Issue createProblemIssue() {
        final IssueCreateResponse problemIssueResponse = backdoor.issues().createIssue(projectTwo.getProjectKey(), "ProblemIssue");

        return issueClient.get(problemIssueResponse.key, Issue.Expand.transitions);
    }

    /**
     * Registers the rule for the first project running as "admin", then fires the manual when
     * trigger for that project's when id, so setup and trigger reach the same rule.
     */
    private RuleSetResponse processRule(Issue problemIssue, String id, String direction, Pair<String, String> actualLinkTypePair) {
        // given
        Map<String, String> ifData = Maps.newHashMap();
        ifData.put("linkTypeId", id);
        ifData.put("linkTypeDirection", direction);

        final String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:link-type-if-condition";

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        RuleSetResponse ruleSetResponse = getTestHelper().setupIfTest("Issue link type if condition test succeeds",
                projectContext,
                userContext,
                ifModuleKey,
                ifData,
                getIfWhenIdForProject(projectOne.getProjectId()),
                actionIdToBeTriggered);

        Map<String, Object> data = Maps.newHashMap();
        data.put("com.automation.linked.issueKey", problemIssue.key);

        // The payload maps each link type id to its directions; for a type id of 10000 this is
        // {"10000": ["inward"]}.
        Map<String, List<String>> linkTypes = new HashMap<>();
        List<String> directions = new ArrayList<>();
        directions.add(actualLinkTypePair.right());
        linkTypes.put(actualLinkTypePair.left(), directions);

        data.put("com.automation.issue.link.types", linkTypes);
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", getIfWhenIdForProject(projectOne.getProjectId()), data);

        return ruleSetResponse;
    }

}

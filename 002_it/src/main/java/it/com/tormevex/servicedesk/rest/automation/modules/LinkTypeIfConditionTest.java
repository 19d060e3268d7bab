/*
 * Integration tests for the issue link type if-condition of service desk automation. Each test
 * creates a problem issue in the second project and an incident issue in the first, then links
 * them with the Blocks type. processRule then saves a rule on the first project whose if-condition
 * names a link type id and direction, and fires a manual when trigger carrying the problem issue
 * key and a link type map. The assertion checks, through actionIdToBeTriggered, whether the rule's
 * action ran. setUpTest fills the shared fields and turns on the feature flag that tearDown turns
 * off.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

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
     * Site-wide dark feature that is switched on in setUpTest and off in tearDown, so each test
     * runs with it enabled.
     */
    private static final String AUTOMATION_IF_ISSUE_LINK_TYPE_FEATURE_FLAG = "sd.automation.if.issue.link.type.phase2.enabled";

    private IssueClient issueClient = new IssueClient(getEnvironmentData());

    private LinkIssueClient linkIssueClient = new LinkIssueClient(getEnvironmentData());

    private ProjectResponse projectOne;

    private ProjectResponse projectTwo;

    private IssueLinkType issueLinkType;

    private String actionIdToBeTriggered;

    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    private TestDataContext testDataContext;

    @Before
    public void setUpTest() {
        // Takes the first existing link type named exactly Blocks, and get() throws if there is
        // none, which fails setup before any test body runs. Its id is used both in the rule
        // config and in the trigger data.
        issueLinkType = getIssueLinkTypeClient().getIssueLinkTypes().issueLinkTypes.stream().filter(t -> t.name.equals("Blocks")).findFirst().get();
        testDataContext = IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser();
        // Both projects come from one setup call. Index 0 is projectOne, which holds the rule and
        // the incident issue, and index 1 is projectTwo, which holds the problem issue.
        IntegrationTestSetupResponse setUpResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        projectOne = setUpResponse.getProjectSetupResponses().get(0);
        projectTwo = setUpResponse.getProjectSetupResponses().get(1);
        // Derived from projectOne's id so that the action id registered in processRule and the one
        // asserted on are the same.
        actionIdToBeTriggered = getUniqueIfActionId(projectOne.getProjectId().toString());

        backdoor.darkFeatures().enableForSite(AUTOMATION_IF_ISSUE_LINK_TYPE_FEATURE_FLAG);
    }

    @After
    public void tearDown() {
        backdoor.darkFeatures().disableForSite(AUTOMATION_IF_ISSUE_LINK_TYPE_FEATURE_FLAG);
    }

    @Test
    public void if_succeeds_link_type_matches() {
        //given
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();
        Issue problemIssue = createProblemIssue();
        Issue incidentIssue = createIncidentIssue();

        //when
        final Pair<String, String> actualLinkTypePair = linkProblemIncident(problemIssue, incidentIssue);
        final String linkTypeId = issueLinkType.id.toString();
        final String direction = "outward";
        // The rule asks for link type Blocks in the outward direction, while the trigger data
        // built from actualLinkTypePair carries the same id with inward. This test expects the
        // action to run for that combination.
        processRule(problemIssue, linkTypeId, direction, actualLinkTypePair);

        //then
        Assert.assertTrue("The problem issue's link type matches 'link type = blocks'", getAutomationBackdoorClient().actionWasTriggered(actionIdToBeTriggered));

    }

    @Test
    public void if_fails_link_type_not_match() {
        //given
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();
        Issue problemIssue = createProblemIssue();
        Issue incidentIssue = createIncidentIssue();

        //when
        final Pair<String, String> actualLinkTypePair = linkProblemIncident(problemIssue, incidentIssue);
        final String linkTypeId = issueLinkType.id.toString();
        final String direction = "inward";
        // Here the rule asks for inward, the same direction the trigger data carries, and this
        // test expects the action not to run.
        processRule(problemIssue, linkTypeId, direction, actualLinkTypePair);

        //then

        Assert.assertFalse("The problem issue's link type doesn't match 'link type = is blocked by'", getAutomationBackdoorClient().actionWasTriggered(actionIdToBeTriggered));

    }

    /**
     * Links the two issues by id with the Blocks type. The returned pair is not read back from the
     * server: it is always the Blocks id with "inward", and processRule copies it into the trigger
     * data.
     */
    private Pair<String, String> linkProblemIncident(Issue problemIssue, Issue incidentIssue) {
        LinkRequest linkRequest = new LinkRequest(
                ResourceRef.withName("Blocks"),
                ResourceRef.withId(problemIssue.id),
                ResourceRef.withId(incidentIssue.id),
                null);
        linkIssueClient.linkIssues(linkRequest);
        return Pair.pair(issueLinkType.id.toString(), "inward");
    }

    private Issue createIncidentIssue() {
        IssueCreateResponse incidentIssueResponse = backdoor.issues().createIssue(projectOne.getProjectKey(), "IncidentIssue");
        // Re-reads the created issue with transitions expanded; the tests use only its key and id.
        return issueClient.get(incidentIssueResponse.key, Issue.Expand.transitions);
    }

    private Issue createProblemIssue() {
        IssueCreateResponse problemIssueResponse = backdoor.issues().createIssue(projectTwo.getProjectKey(), "ProblemIssue");
        return issueClient.get(problemIssueResponse.key, Issue.Expand.transitions);
    }

    /**
     * The when id from getIfWhenIdForProject for projectOne is passed to both setupIfTest and
     * triggerWhen, so the trigger reaches this rule.
     */
    private RuleSetResponse processRule(Issue problemIssue, String id, String direction, Pair<String, String> actualLinkTypePair) {
        // If-condition config holding the link type id and the direction the condition is built
        // with.
        Map<String, String> ifData = Maps.newHashMap();
        ifData.put("linkTypeId", id);
        ifData.put("linkTypeDirection", direction);


        String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:link-type-if-condition";
        //When
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        RuleSetResponse ruleSetResponse = getTestHelper().setupIfTest(
                "Issue link type if condition test succeeds",
                projectContext,
                userContext,
                ifModuleKey, ifData, getIfWhenIdForProject(projectOne.getProjectId()), actionIdToBeTriggered);

        Map<String, Object> data = Maps.newHashMap();
        data.put("com.automation.linked.issueKey", problemIssue.key);
        // Link type map sent with the trigger, one entry per link type id mapped to a list of
        // directions. For the pair (Blocks id, inward) it becomes {Blocks id: [inward]}.
        Map<String, List<String>> linkTypes = new HashMap<>();
        List<String> directions = new ArrayList<>();
        directions.add(actualLinkTypePair.right());
        linkTypes.put(actualLinkTypePair.left(), directions);
        data.put("com.automation.issue.link.types", linkTypes);
        // Fires the test utils manual when for projectOne, with the linked issue key and the link
        // type map as event data.
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", getIfWhenIdForProject(projectOne.getProjectId()), data);
        return ruleSetResponse;
    }

}

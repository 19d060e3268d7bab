/*
 * Integration tests for the automation if condition that compares a configured issue link type and
 * direction with link data carried by a when-handler trigger. Before each test the "Blocks" link
 * type is looked up and two service desks are created. Each test creates a problem issue in the
 * second project and an incident issue in the first, and links them. It then installs a rule set
 * scoped to the first project and run as admin. A manual when handler is fired with the link data
 * serialized as JSON, and after the rule execution is polled the test checks whether the if action
 * ran.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.IssueLinkType;
import com.atlassian.jira.testkit.client.restclient.LinkIssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkRequest;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import io.atlassian.fugue.Pair;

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

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class LinkTypeIfConditionTest extends AutomationRestTest
{
    private static final Gson GSON = new Gson();
    private IssueClient issueClient = new IssueClient(environmentData());
    private LinkIssueClient linkIssueClient = new LinkIssueClient(environmentData());
    private ProjectResponse projectOne;
    private ProjectResponse projectTwo;
    private IssueLinkType issueLinkType;
    /**
     * Id of the action checked after each run, derived from projectOne's id and set anew in
     * setUpTest before each test.
     */
    private String actionIdToBeTriggered;

    /**
     * Restores the SuperEmptyDataSet once before any test in this class runs, so the projects made
     * in setUpTest start from that data.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    private TestDataContext testDataContext;

    @Before
    public void setUpTest()
    {
        // Throws NoSuchElementException if no link type is named exactly "Blocks"; this type's id
        // goes into both the reported link data and the rule config.
        issueLinkType = (IssueLinkType) getIssueLinkTypeClient().getIssueLinkTypes().issueLinkTypes
                .stream()
                .filter(t -> t.name.equals("Blocks"))
                .findFirst()
                .get();

        // Runs before every test, so each test gets two fresh service desks; projectOne is the
        // first setup response and projectTwo the second, by list order.
        testDataContext = IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser();
        IntegrationTestSetupResponse setUpResponse = backdoor.testSetupBackdoor()
                .setupTestData(testDataContext.buildData());

        projectOne = (ProjectResponse) setUpResponse.getProjectSetupResponses().get(0);
        projectTwo = (ProjectResponse) setUpResponse.getProjectSetupResponses().get(1);

        actionIdToBeTriggered = getUniqueIfActionId(projectOne.getProjectId().toString());
    }

    @Test
    public void if_succeeds_link_type_matches()
    {
        // Rule install and trigger check act as admin, matching the run-as user "admin" used in
        // processRule.
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        Issue problemIssue = createProblemIssue();
        Issue incidentIssue = createIncidentIssue();

        // The pair is the link data the trigger will report; it is built in linkProblemIncident
        // rather than read back from the created link.
        Pair<String, String> actualLinkTypePair = this.linkProblemIncident(problemIssue, incidentIssue);

        String linkTypeId = issueLinkType.id.toString();
        String direction = "outward";
        // The condition gets the Blocks id with "outward" while the trigger reports "inward" for
        // that id; the assertion expects the action to have run.
        this.processRule(problemIssue, linkTypeId, direction, actualLinkTypePair);

        Assert.assertTrue("The problem issue's link type matches 'link type = blocks'", getAutomationBackdoorClient().actionWasTriggered(actionIdToBeTriggered));
    }

    @Test
    public void if_fails_link_type_not_match()
    {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();
        
        Issue problemIssue = createProblemIssue();
        Issue incidentIssue = createIncidentIssue();

        Pair<String, String> actualLinkTypePair = this.linkProblemIncident(problemIssue, incidentIssue);

        String linkTypeId = issueLinkType.id.toString();
        String direction = "inward";
        // Same reported link data, with the condition set to "inward"; the assertion expects no
        // action.
        this.processRule(problemIssue, linkTypeId, direction, actualLinkTypePair);

        Assert.assertFalse("The problem issue's link type doesn't match 'link type = is blocked by'", getAutomationBackdoorClient().actionWasTriggered(actionIdToBeTriggered));
    }

    private Pair<String, String> linkProblemIncident(Issue problemIssue, Issue incidentIssue)
    {
        // Links the two issues with the Blocks type, referenced by name, and no comment.
        final LinkRequest linkRequest = new LinkRequest(ResourceRef.withName("Blocks"), ResourceRef.withId(problemIssue.id), ResourceRef.withId(incidentIssue.id), null);
        linkIssueClient.linkIssues(linkRequest);

        // Always reports the Blocks type id with direction "inward", whatever the link request
        // did.
        return Pair.pair(this.issueLinkType.id.toString(), "inward");
    }

    private Issue createIncidentIssue()
    {
        // Incident issues go in projectOne, the project the rule is scoped to; problem issues go
        // in projectTwo.
        IssueCreateResponse incidentIssueResponse = backdoor.issues().createIssue(projectOne.getProjectKey(), "IncidentIssue");
        return issueClient.get(incidentIssueResponse.key, Issue.Expand.transitions);
    }

    private Issue createProblemIssue()
    {
        IssueCreateResponse problemIssueResponse = backdoor.issues().createIssue(projectTwo.getProjectKey(), "ProblemIssue");
        return issueClient.get(problemIssueResponse.key, Issue.Expand.transitions);
    }

    private RuleSetResponse processRule(Issue problemIssue, String id, String direction, Pair<String, String> actualLinkTypePair)
    {
        // The if condition's config: the link type id and the direction it should look for.
        Map<String, String> ifData = Maps.newHashMap();
        ifData.put("linkTypeId", id);
        ifData.put("linkTypeDirection", direction);

        String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:link-type-if-condition";
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        // Uses the when id from getIfWhenIdForProject for projectOne, which the manual trigger
        // below reuses so that this rule runs.
        RuleSetResponse ruleSetResponse = getTestHelper().setupIfTest(
                "Issue link type if condition test succeeds",
                projectContext,
                userContext,
                ifModuleKey,
                ifData,
                getIfWhenIdForProject(projectOne.getProjectId()),
                actionIdToBeTriggered
        );

        Map<String, String> data = new HashMap<>();
        // Trigger data: the linked issue's key and the link types reported for it.
        data.put("com.automation.linked.issueKey", problemIssue.key);

        Map<String, List<String>> linkTypes = new HashMap<>();
        List<String> directions = new ArrayList<>();
        directions.add(actualLinkTypePair.right());
        linkTypes.put(actualLinkTypePair.left(), directions);
        // The map serializes as JSON from link type id to a list of directions; for a type id of
        // 10000 it becomes {"10000":["inward"]}.
        String serializedLinkTypes = GSON.toJson(linkTypes);

        data.put("com.automation.issue.link.types", serializedLinkTypes);
        getAutomationBackdoorClient().triggerWhenHandler(
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                getIfWhenIdForProject(projectOne.getProjectId()),
                data
        );
        // Waits for this rule set's execution before returning, so the callers' assertions read
        // the outcome of this run.
        getTestHelper().pollRuleExecution(ruleSetResponse.getId().longValue());

        return ruleSetResponse;
    }

}

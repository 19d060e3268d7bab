/*
 * Integration tests that check a new Service Desk project gets the default automation rule sets
 * and a plain project gets none. The class rule restores a nearly empty data set once for the
 * class. Each test then switches its clients to admin, creates one project and fetches that
 * project's active rule sets by key through the rule set backdoor client. The result comes back as
 * an Either whose right side holds the list.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.proxy.RuleSetListResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.proxy.RuleSetResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.json.JSONException;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestRule;

@Category({CanAffectOtherTests.class})
public class IssueLinkageDefaultRuleSetTest extends AutomationRestTest
{
    // The test compares this name exactly, with equals, against the name of each returned rule
    // set.
    public static final String RULE_SET_NAME = "Update when a linked issue changes";
    // The two tests use different project keys, so their projects do not collide in the data they
    // share.
    private static final String SD_PJ_KEY = "ILTP";
    private static final String NON_SD_PJ_KEY = "NSD";

    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Test
    public void new_SD_project_has_issue_linkage_default_rule_set() throws JSONException
    {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        TestDataContext ctx = IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest();

        //create the project
        ctx.createProject(SD_PJ_KEY)
                .name("Issue Linkage Test Project")
                .endProject();

        // The project exists only after the built data is applied, so the rule set query must come
        // after this call.
        backdoor.testSetupBackdoor().setupTestData(ctx.buildData());

        Either<ClientResponse, RuleSetListResponse> result = getRuleSetBackdoorClient().getActiveRuleSetsByProject(SD_PJ_KEY);
        // A right result means the query succeeded, and a left result holds the raw
        // ClientResponse.
        Assert.assertTrue("The newly created SD project must have default rules", result.isRight());

        RuleSetListResponse ruleSetListResponse = result.right().get();
        List<RuleSetResponse> ruleSets = ruleSetListResponse.getRuleSetResponses();
        // The test expects exactly 11 active rule sets on the new project.
        Assert.assertEquals("There must be 10 default rules", 11, ruleSets.size());

        boolean ruleSetFound = false;
        for (RuleSetResponse ruleSet : ruleSets)
        {
            // The or-assignment keeps the flag true once any name matches, so the loop can scan
            // the whole list without breaking.
            ruleSetFound |= ruleSet.getName().equals(RULE_SET_NAME);
        }

        Assert.assertTrue("New project must have issue linkage's default rule set", ruleSetFound);
    }

    @Test
    public void new_JIRA_project_has_no_issue_linkage_default_rule_set() throws JSONException
    {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        // The plain project is created directly through the backdoor, with "admin" as its lead.
        backdoor.project().addProject("Non-SD Issue Linkage Test Project", NON_SD_PJ_KEY, "admin");

        Either<ClientResponse, RuleSetListResponse> result = getRuleSetBackdoorClient().getActiveRuleSetsByProject(NON_SD_PJ_KEY);

        // The code takes the right side without checking it, so a failed query ends the test with
        // an exception instead of an assertion message.
        RuleSetListResponse ruleSetListResponse = result.right().get();
        List<RuleSetResponse> ruleSets = ruleSetListResponse.getRuleSetResponses();
        Assert.assertEquals("There must be 0 default rules", 0, ruleSets.size());
    }

}

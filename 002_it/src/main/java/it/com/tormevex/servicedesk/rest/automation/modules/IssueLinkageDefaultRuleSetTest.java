/*
 * Automation tests that check which default rule sets a new project receives. A new service desk
 * project must get exactly two active rule sets, one named RULE_SET_NAME. A project added through
 * the plain project backdoor must get none. The class rule restores SuperEmptyDataSet once before
 * the tests, so the two project keys start out unused.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

import com.atlassian.fugue.Either;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.proxy.RuleSetListResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.proxy.RuleSetResponse;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationTestHelper;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.json.JSONException;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class IssueLinkageDefaultRuleSetTest extends AutomationRestTest {
    /**
     * Public, so other code can match the issue linkage rule set by this exact name.
     */
    public static final String RULE_SET_NAME = "Update when a linked issue changes";
    private static final String SD_PJ_KEY = "ILTP";
    private static final String NON_SD_PJ_KEY = "NSD";
    /**
     * Restoring the near-empty data set once for the class keeps the created projects from
     * clashing with existing keys.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Test
    public void new_SD_project_has_issue_linkage_default_rule_set() throws JSONException {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        AutomationTestHelper.createSDProject(SD_PJ_KEY, "Issue Linkage Test Project");

        // get rule set
        Either<ClientResponse, RuleSetListResponse> result = getRuleSetBackdoorClient().getActiveRuleSetsByProject(SD_PJ_KEY);
        // A right result means the rule set lookup succeeded; a left holds the raw client
        // response.
        Assert.assertTrue("The newly created SD project must have default rules", result.isRight());

        RuleSetListResponse ruleSetListResponse = result.right().get();
        List<RuleSetResponse> ruleSets = ruleSetListResponse.getRuleSetResponses();
        // Counts every active rule set of the project, not just the issue linkage one.
        Assert.assertEquals("There must be 2 default rules", 2, ruleSets.size());
        boolean ruleSetFound = false;
        // The |= keeps the flag true once any name matches, so the order of the rule sets does not
        // matter.
        for (RuleSetResponse ruleSet : ruleSets) {
            ruleSetFound |= ruleSet.getName().equals(RULE_SET_NAME);
        }
        Assert.assertTrue("New project must have issue linkage's default rule set", ruleSetFound);
    }

    @Test
    public void new_JIRA_project_has_no_issue_linkage_default_rule_set() throws JSONException {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        backdoor.project().addProject("Non-SD Issue Linkage Test Project", NON_SD_PJ_KEY, "admin");
        Either<ClientResponse, RuleSetListResponse> result = getRuleSetBackdoorClient().getActiveRuleSetsByProject(NON_SD_PJ_KEY);

        RuleSetListResponse ruleSetListResponse = result.right().get();
        List<RuleSetResponse> ruleSets = ruleSetListResponse.getRuleSetResponses();
        // An empty list shows that no default automation rules were installed for the
        // non-service-desk project.
        Assert.assertEquals("There must be 0 default rules", 0, ruleSets.size());
    }
}

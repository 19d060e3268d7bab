/*
 * Checks through the browser that the "Re-open on customer comment" automation blueprint opens
 * with the expected trigger, conditions and action, and that it can be saved as a named rule.
 * Before each test, fresh service desk data is created through the test backdoor and the browser
 * logs in as admin. The test reads the first project's key from the setup response and opens the
 * blueprint's edit page for that project. It verifies the unsaved page with checkRulePageContent,
 * saves it under RULE_NAME, and confirms that name is listed on the project's automation settings
 * page.
 */
package it.com.tormevex.servicedesk.webdriver.automation.modules;

import com.atlassian.servicedesk.agent.settings.automation.AutomationEditRulePage;
import com.atlassian.servicedesk.agent.settings.automation.AutomationSettingsPage;
import com.atlassian.servicedesk.agent.settings.automation.component.AutomationComponentSummary;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;

import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ReopenOnCustomerCommentBlueprintWebDriverTest extends BlueprintWebDriverTestSupport
{
    private static final String REOPEN_ON_CUSTOMER_COMMENT_BLUEPRINT_NAME = "Re-open on customer comment";
    private static final String RULE_NAME = "Re-open on customer comment rule";

    /**
     * Backdoor response for the data built in setup, replaced before every test; the test reads
     * only the first project's key from it.
     */
    private IntegrationTestSetupResponse setupData;

    @Before
    public void setup()
    {
        IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshton().buildData();
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);

        product.quickLogin("admin", "admin");
    }

    @Test
    public void testAccessThenCreateNewRulesetFromBlueprint()
    {
        getAutomationRestClient().asAdmin();

        // Takes the first project in the setup response; an empty project list would throw
        // IndexOutOfBoundsException here.
        final String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
        final AutomationEditRulePage rulePageBeforeSaving = goToBluePrintPage(REOPEN_ON_CUSTOMER_COMMENT_BLUEPRINT_NAME, projectKey);

        // Content is checked before the name is entered and the rule is saved, so the assertions
        // see the blueprint's defaults rather than a stored rule.
        checkRulePageContent(rulePageBeforeSaving);

        rulePageBeforeSaving.enterRulesetName(RULE_NAME);
        rulePageBeforeSaving.saveRule();
        final AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);

        // After saving, only the rule name is checked; the clause content is not read again.
        Assert.assertTrue("Cannot save blueprint as rule", automationSettingsPage.hasRule(RULE_NAME));
    }

    /**
     * Fails on the first mismatch: one WHEN and one IF-THEN block, the fixed description, a
     * "Comment added" trigger, four conditions in a fixed order, and a "Transition issue" action
     * with value "Reopen issue".
     */
    private void checkRulePageContent(final AutomationEditRulePage rulePage)
    {
        // The number of WHEN, IF and THEN clauses
        Assert.assertEquals("The blueprint has more than 1 WHEN clause", 1L, rulePage.getNumberOfWhen());
        Assert.assertEquals("The blueprint has more than 1 IF-THEN clause", 1L, rulePage.getNumberOfIfThen());

        // Ruleset description
        Assert.assertEquals("The blueprint description is not correct",
                "When a comment is added to a resolved issue, this rule will re-open the issue",
                rulePage.getDescription());

        // WHEN clause
        final AutomationComponentSummary whenClause = rulePage.getWhen(0);
        Assert.assertEquals("The blueprint has more than 1 WHEN handler", 1L, whenClause.getStatementCount());

        Assert.assertEquals("Wrong WHEN handler type", "Comment added", whenClause.getStatementNameList().get(0));

        // IF condition
        final AutomationComponentSummary ifCondition = rulePage.getIf(0);
        // Requires exactly four conditions, so the index reads below stay in range.
        Assert.assertEquals("The blueprint has more than 1 IF condition", 4L, ifCondition.getStatementCount());

        List<String> ifStatements = ifCondition.getStatementNameList();
        // Conditions are compared by position, so reordering them in the blueprint fails these
        // checks even if the set is unchanged.
        Assert.assertEquals("The first IF condition type is wrong", "Issue matches", ifStatements.get(0));
        // Values are looked up by statement name; an absent name gives null from the map and fails
        // the comparison.
        Assert.assertEquals("The first IF condition value is wrong", "Status = \"Resolved\"", ifCondition.getStatementToValueMap().get("Issue matches"));

        Assert.assertEquals("The second IF condition is wrong", "Comment is public", ifStatements.get(1));

        Assert.assertEquals("The third IF condition is wrong", "User is a customer", ifStatements.get(2));

        Assert.assertEquals("The fourth IF condition is wrong", "Comment is primary action", ifStatements.get(3));

        // THEN action
        final AutomationComponentSummary thenAction = rulePage.getThen(0);
        Assert.assertEquals("The blueprint has more than 1 THEN action", 1L, thenAction.getStatementCount());

        Assert.assertEquals("Wrong THEN action type", "Transition issue", thenAction.getStatementNameList().get(0));
        Assert.assertEquals("Wrong THEN action value", "Reopen issue", thenAction.getStatementToValueMap().get("Transition issue"));
    }
}

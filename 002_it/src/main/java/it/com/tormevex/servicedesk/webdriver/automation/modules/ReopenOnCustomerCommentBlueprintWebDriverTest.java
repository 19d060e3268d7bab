/*
 * Checks in the browser that the "Re-open on customer comment" blueprint prefills a rule that
 * reacts to a comment, checks three IF conditions and transitions the issue. setup() seeds one
 * project and logs in as admin. The test opens the blueprint for the first seeded project and
 * verifies the prefilled clauses. It then names and saves the rule and confirms that the project's
 * settings page lists it.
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

public class ReopenOnCustomerCommentBlueprintWebDriverTest extends BlueprintWebDriverTestSupport {

    private static final String REOPEN_ON_CUSTOMER_COMMENT_BLUEPRINT_NAME = "Re-open on customer comment";
    /**
     * Differs from the blueprint name, so hasRule finds the saved rule and not the blueprint
     * label.
     */
    private static final String RULE_NAME = "Re-open on customer comment rule";

    /**
     * Set again before the test by setup(); only the first project response is read.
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
        String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();

        // Opens the settings page and selects the blueprint, giving an unsaved edit page with the
        // prefilled clauses.
        final AutomationEditRulePage rulePageBeforeSaving = goToBluePrintPage(REOPEN_ON_CUSTOMER_COMMENT_BLUEPRINT_NAME, projectKey);
        checkRulePageContent(rulePageBeforeSaving);
        rulePageBeforeSaving.enterRulesetName(RULE_NAME);
        // Saves directly, without the trace checkpoint, because no rule set id is needed here.
        rulePageBeforeSaving.saveRule();

        // A fresh navigation, so the rule list is read after the save.
        final AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);
        Assert.assertTrue("Cannot save blueprint as rule", automationSettingsPage.hasRule(RULE_NAME));
    }

    /**
     * Expects one WHEN clause and one IF-THEN pair, a single comment-added WHEN handler, three IF
     * statements in a fixed order, and a single transition THEN action.
     */
    private void checkRulePageContent(final AutomationEditRulePage rulePage)
    {
        Assert.assertEquals("The blueprint has more than 1 WHEN clause", 1, rulePage.getNumberOfWhen());
        Assert.assertEquals("The blueprint has more than 1 IF-THEN clause", 1, rulePage.getNumberOfIfThen());

        Assert.assertEquals("The blueprint description is not correct", "When a comment is added to a resolved issue, this rule will re-open the issue", rulePage.getDescription());

        // WHEN
        final AutomationComponentSummary whenClause = rulePage.getWhen(0);
        Assert.assertEquals("The blueprint has more than 1 WHEN handler", 1, whenClause.getStatementCount());
        Assert.assertEquals("Wrong WHEN handler type", "Comment is added to an issue", whenClause.getStatementNameList().get(0));

        // IF
        final AutomationComponentSummary ifCondition = rulePage.getIf(0);
        // Exactly three IF statements are expected, whatever the message says; the name checks
        // below use indexes 0 to 2.
        Assert.assertEquals("The blueprint has more than 1 IF condition", 3, ifCondition.getStatementCount());
        final List<String> ifStatements = ifCondition.getStatementNameList();
        // The order matters: the statement list is compared position by position, so reordered
        // conditions fail even when all three are present.
        Assert.assertEquals("The first IF condition type is wrong", "Issue matches", ifStatements.get(0));
        // Only the first condition's value is checked, looked up by its statement name; the other
        // two conditions are checked by name alone.
        Assert.assertEquals("The first IF condition value is wrong", "Status = \"Resolved\"", ifCondition.getStatementToValueMap().get("Issue matches"));
        Assert.assertEquals("The second IF condition is wrong", "Comment is public", ifStatements.get(1));
        Assert.assertEquals("The third IF condition is wrong", "User is a customer", ifStatements.get(2));

        // THEN
        final AutomationComponentSummary thenAction = rulePage.getThen(0);
        Assert.assertEquals("The blueprint has more than 1 THEN action", 1, thenAction.getStatementCount());
        Assert.assertEquals("Wrong THEN action type", "Transition issue", thenAction.getStatementNameList().get(0));
        // The transition value is looked up by statement name and must match the reopen transition
        // exactly.
        Assert.assertEquals("Wrong THEN action value", "Reopen issue", thenAction.getStatementToValueMap().get("Transition issue"));
    }
}

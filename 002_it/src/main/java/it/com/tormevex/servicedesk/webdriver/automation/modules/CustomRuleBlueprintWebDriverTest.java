/*
 * Checks in the browser that the "Custom rule" blueprint opens with empty WHEN, IF and THEN
 * clauses. The test then fills one statement into each clause through its detail panel, saves the
 * rule under RULE_NAME, and confirms that the project's automation settings page lists it. setup()
 * seeds one project and logs in as admin before the test runs.
 */
package it.com.tormevex.servicedesk.webdriver.automation.modules;

import com.atlassian.servicedesk.agent.settings.automation.AutomationEditRulePage;
import com.atlassian.servicedesk.agent.settings.automation.AutomationSettingsPage;
import com.atlassian.servicedesk.agent.settings.automation.component.AutomationComponentSummary;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;

import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CustomRuleBlueprintWebDriverTest extends BlueprintWebDriverTestSupport {

    private static final String CUSTOM_RULE_BLUEPRINT_NAME = "Custom rule";
    /**
     * Differs from the blueprint name, so the hasRule check finds the saved rule rather than the
     * blueprint label.
     */
    private static final String RULE_NAME = "Custom rule set";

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
        // Key of the first, and only used, seeded project.
        String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();

        final AutomationEditRulePage rulePageBeforeSaving = goToBluePrintPage(CUSTOM_RULE_BLUEPRINT_NAME, projectKey);
        // Runs before any editing, so the empty-clause assertions see the blueprint's own
        // defaults.
        checkRulePageContent(rulePageBeforeSaving);
        // Each detail panel is closed before the next clause is edited: a comment-added WHEN
        // handler, then a Customer user-type IF condition, then an add-comment THEN action.
        rulePageBeforeSaving.getWhen(0).getDetailPanel().addIssueCommentedWhenHandler().closeDetailPanel();
        rulePageBeforeSaving.getIf(0).getDetailPanel().addUserTypeIfCondition("Customer").closeDetailPanel();
        rulePageBeforeSaving.getThen(0).getDetailPanel().addCommentThenAction("This is a comment").closeDetailPanel();
        rulePageBeforeSaving.enterRulesetName(RULE_NAME);
        // Saves directly, without the trace checkpoint, because no rule set id is needed here.
        rulePageBeforeSaving.saveRule();

        // A fresh navigation, so the rule list is read after the save.
        final AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);
        Assert.assertTrue("Cannot save blueprint as rule", automationSettingsPage.hasRule(RULE_NAME));
    }

    /**
     * Expects one WHEN clause and one IF-THEN pair, the fixed description, and zero statements in
     * every clause. Each message names the failure that occurs when a statement is already
     * present.
     */
    private void checkRulePageContent(final AutomationEditRulePage rulePage)
    {
        Assert.assertEquals("The blueprint has more than 1 WHEN clause", 1, rulePage.getNumberOfWhen());
        Assert.assertEquals("The blueprint has more than 1 IF-THEN clause", 1, rulePage.getNumberOfIfThen());

        Assert.assertEquals("The blueprint description is not correct", "Create your own custom rule.", rulePage.getDescription());

        // WHEN
        final AutomationComponentSummary whenClause = rulePage.getWhen(0);
        Assert.assertEquals("The blueprint has WHEN handler", 0, whenClause.getStatementCount());

        // IF
        final AutomationComponentSummary ifCondition = rulePage.getIf(0);
        Assert.assertEquals("The blueprint has IF condition", 0, ifCondition.getStatementCount());

        // THEN
        final AutomationComponentSummary thenAction = rulePage.getThen(0);
        Assert.assertEquals("The blueprint has THEN action", 0, thenAction.getStatementCount());
    }
}

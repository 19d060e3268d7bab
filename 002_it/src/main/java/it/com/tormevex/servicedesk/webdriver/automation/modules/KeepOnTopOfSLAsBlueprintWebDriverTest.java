/*
 * Checks in the browser that the "Keep on top of SLAs" blueprint prefills the expected SLA rule
 * and can be saved. setup() seeds one project and logs in as admin. The test opens the blueprint
 * for the first seeded project and asserts the prefilled clauses, including each statement's
 * displayed value. It then names and saves the rule and confirms that the project's settings page
 * lists it.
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

public class KeepOnTopOfSLAsBlueprintWebDriverTest extends BlueprintWebDriverTestSupport {

    private static final String KEEP_ON_TOP_OF_SLAS_BLUEPRINT_NAME = "Keep on top of SLAs";
    /**
     * Differs from the blueprint name, so the hasRule check finds the saved rule and not the
     * blueprint label.
     */
    private static final String RULE_NAME = "Keep on top of SLAs rule";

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
        final AutomationEditRulePage rulePageBeforeSaving = goToBluePrintPage(KEEP_ON_TOP_OF_SLAS_BLUEPRINT_NAME, projectKey);
        // Runs before the name is entered, so the assertions see only what the blueprint itself
        // supplies.
        checkRulePageContent(rulePageBeforeSaving);
        rulePageBeforeSaving.enterRulesetName(RULE_NAME);
        // Saves directly, without the trace checkpoint, because no rule set id is needed here.
        rulePageBeforeSaving.saveRule();

        // A fresh navigation, so the rule list is read after the save.
        final AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);
        Assert.assertTrue("Cannot save blueprint as rule", automationSettingsPage.hasRule(RULE_NAME));
    }

    /**
     * Beyond counts and names, this checks each statement's displayed value through a map keyed by
     * statement name. A missing key yields null and fails the equality check.
     */
    private void checkRulePageContent(final AutomationEditRulePage rulePage)
    {
        Assert.assertEquals("The blueprint has more than 1 WHEN clause", 1, rulePage.getNumberOfWhen());
        Assert.assertEquals("The blueprint has more than 1 IF-THEN clause", 1, rulePage.getNumberOfIfThen());

        Assert.assertEquals("The blueprint description is not correct", "This rule alerts you to at-risk SLAs so you can stay on top of important issues.", rulePage.getDescription());

        // WHEN
        final AutomationComponentSummary whenClause = rulePage.getWhen(0);
        Assert.assertEquals("The blueprint has more than 1 WHEN handler", 1, whenClause.getStatementCount());
        Assert.assertEquals("Wrong WHEN handler type", "SLA time remaining", whenClause.getStatementNameList().get(0));
        // The WHEN value combines the SLA name with its at-risk threshold as the summary displays
        // it.
        Assert.assertEquals("Wrong WHEN handler value", "Time to resolution is At risk (30 min remaining)", whenClause.getStatementToValueMap().get("SLA time remaining"));

        // IF
        final AutomationComponentSummary ifCondition = rulePage.getIf(0);
        Assert.assertEquals("The blueprint has more than 1 IF condition", 1, ifCondition.getStatementCount());
        Assert.assertEquals("Wrong IF condition type", "Issue matches", ifCondition.getStatementNameList().get(0));
        // The IF statement's value is expected to show that the rule matches all issues.
        Assert.assertEquals("Wrong IF condition value", "All issues", ifCondition.getStatementToValueMap().get("Issue matches"));

        // THEN
        final AutomationComponentSummary thenAction = rulePage.getThen(0);
        Assert.assertEquals("The blueprint has more than 1 THEN action", 1, thenAction.getStatementCount());
        Assert.assertEquals("Wrong THEN action type", "Alert user", thenAction.getStatementNameList().get(0));
        // The alerted user shown in the summary is expected to be admin.
        Assert.assertEquals("Wrong THEN action value", "admin", thenAction.getStatementToValueMap().get("Alert user"));
    }
}

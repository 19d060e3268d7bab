/*
 * Checks in the browser that the "Be aware of urgent issues" automation blueprint is offered for a
 * freshly seeded service desk project and can be saved as a rule. Before each test, setup() seeds
 * one project through the inherited backdoor and logs in as admin. The tests read the first
 * project's key from that setup response and drive the navigation and save helpers of
 * BlueprintWebDriverTestSupport. checkRulePageContent asserts the prefilled shape of the rule
 * before it is saved.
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

public class BeAwareOfUrgentIssuesBlueprintWebDriverTest extends BlueprintWebDriverTestSupport {

    /**
     * Text of the blueprint card that is clicked in the add-blueprint dialog.
     */
    private static final String BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_NAME = "Be aware of urgent issues";
    private static final String BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_DESC = "This rule alerts you to urgent issues when they are raised so you can address them immediately.";
    /**
     * The rule is saved under the same text as the blueprint, so hasRule looks the rule up by that
     * text after saving.
     */
    private static final String RULE_NAME = "Be aware of urgent issues";

    /**
     * Expected names of the single IF statement and the single THEN statement that the blueprint
     * prefills.
     */
    private static final String IF_NAME = "Issue matches";
    private static final String THEN_NAME = "Alert user";

    /**
     * Set again before every test by setup(); the tests only read the first project response from
     * it.
     */
    private IntegrationTestSetupResponse setupData;

    @Before
    public void setup()
    {
        IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshton().buildData();
        // Seeds the project and users through the backdoor; the response carries the generated
        // project keys that the tests navigate with.
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);

        // Logs the browser in as admin before any test opens the automation settings pages.
        product.quickLogin("admin", "admin");
    }

    @Test
    public void testBlueprintBeingVisible()
    {
        String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();

        Assert.assertTrue(isBlueprintVisibleOnCreateRuleDialog(BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_NAME, projectKey));
    }

    @Test
    public void testCreateNewRuleFromBlueprint()
    {
        String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
        getAutomationRestClient().asAdmin();
        // Turns on issue linking through the backdoor before the visibility check, so the
        // assertion below covers the linking-enabled case its message names.
        getIssueLinkingBackdoorClient().activateIssueLinking();

        Assert.assertTrue("Bluesprint does not appear when issue linking is enabled", isBlueprintVisibleOnCreateRuleDialog(BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_NAME, projectKey));

        // Loads the settings page again and selects the blueprint, which returns an edit page for
        // a rule that is not saved yet.
        final AutomationEditRulePage rulePageBeforeSaving = goToBluePrintPage(BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_NAME, projectKey);
        checkRulePageContent(rulePageBeforeSaving);
        rulePageBeforeSaving.enterRulesetName(RULE_NAME);
        // The returned rule set id is not used here; the helper still waits on the trace event
        // raised after the save.
        saveRuleAndRetrieveId(rulePageBeforeSaving);

        // A fresh navigation, so the rule list is read after the save has completed.
        final AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);
        Assert.assertTrue("Cannot save blueprint as rule", automationSettingsPage.hasRule(RULE_NAME));
    }

    /**
     * Fails the test at the first mismatch: exactly one WHEN clause and one IF-THEN pair, the
     * exact description, and one IF and one THEN statement with the expected names. The WHEN
     * statements are not inspected.
     */
    private void checkRulePageContent(final AutomationEditRulePage rulePage)
    {
        Assert.assertEquals("The blueprint has more than 1 WHEN clause", 1, rulePage.getNumberOfWhen());
        Assert.assertEquals("The blueprint has more than 1 IF-THEN clause", 1, rulePage.getNumberOfIfThen());

        Assert.assertEquals("The blueprint description is not correct", BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_DESC, rulePage.getDescription());

        // IF
        final AutomationComponentSummary ifCondition = rulePage.getIf(0);
        Assert.assertEquals("The blueprint has more than 1 IF condition", 1, ifCondition.getStatementCount());
        final List<String> ifConditionNames = ifCondition.getStatementNameList();
        // Index 0 is the only statement, given the count asserted just above.
        Assert.assertEquals("Wrong IF condition type", IF_NAME, ifConditionNames.get(0));

        // THEN
        final AutomationComponentSummary thenAction = rulePage.getThen(0);
        Assert.assertEquals("The blueprint has more than 1 THEN action", 1, thenAction.getStatementCount());
        final List<String> thenActionNames = thenAction.getStatementNameList();
        // Same single-statement pattern as the IF check, applied to the THEN action.
        Assert.assertEquals("Wrong THEN action type", THEN_NAME, thenActionNames.get(0));
    }
}

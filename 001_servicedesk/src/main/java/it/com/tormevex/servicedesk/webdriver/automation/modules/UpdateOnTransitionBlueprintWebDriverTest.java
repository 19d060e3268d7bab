/*
 * Tests the "Update when a linked issue changes" blueprint. It must be hidden from the create-rule
 * dialog while issue linking is off. Once linking is on, it must open with the expected
 * description, linked-issue condition and comment action, and it must save as a rule. Each test
 * creates fresh service desk data through the backdoor and logs the browser in as admin. The first
 * project's key from the setup response chooses where the dialog and pages are opened.
 */
package it.com.tormevex.servicedesk.webdriver.automation.modules;

import com.atlassian.servicedesk.agent.settings.automation.AutomationEditRulePage;
import com.atlassian.servicedesk.agent.settings.automation.AutomationSettingsPage;
import com.atlassian.servicedesk.agent.settings.automation.component.AutomationComponentSummary;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;

import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UpdateOnTransitionBlueprintWebDriverTest extends BlueprintWebDriverTestSupport
{
    private static final String UPDATE_ON_LINKED_ISSUE_TRANSITIONED_BLUEPRINT_NAME = "Update when a linked issue changes";
    /**
     * The rule is saved under the same text as the blueprint name, so the settings check matches
     * on that name.
     */
    private static final String RULE_NAME = "Update when a linked issue changes";

    private IntegrationTestSetupResponse setupData;

    @Before
    public void setup()
    {
        IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshton().buildData();
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);

        product.quickLogin("admin", "admin");
    }

    @Test
    public void testBlueprintHiddenWhenIssueLinkingDisabled()
    {
        // testCreateNewRuleFromBlueprint turns linking back on itself, so it does not depend on
        // the state this test leaves behind.
        getIssueLinkingBackdoorClient().deactivateIssueLinking();

        final String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
        Assert.assertFalse("Bluesprint is not hidden when issue linking is disabled", isBlueprintVisibleOnCreateRuleDialog(UPDATE_ON_LINKED_ISSUE_TRANSITIONED_BLUEPRINT_NAME, projectKey));
    }

    @Test
    public void testCreateNewRuleFromBlueprint()
    {
        getAutomationRestClient().asAdmin();
        getIssueLinkingBackdoorClient().activateIssueLinking();

        final String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
        // Visibility is asserted before the blueprint page is opened, so a hidden blueprint fails
        // with this message rather than during navigation.
        Assert.assertTrue("Bluesprint does not appear when issue linking is enabled", isBlueprintVisibleOnCreateRuleDialog(UPDATE_ON_LINKED_ISSUE_TRANSITIONED_BLUEPRINT_NAME, projectKey));

        final AutomationEditRulePage rulePageBeforeSaving = goToBluePrintPage(UPDATE_ON_LINKED_ISSUE_TRANSITIONED_BLUEPRINT_NAME, projectKey);

        checkRulePageContent(rulePageBeforeSaving);

        rulePageBeforeSaving.enterRulesetName(RULE_NAME);
        // The returned id is discarded; only the save is needed before the settings page is
        // checked.
        saveRuleAndRetrieveId(rulePageBeforeSaving);

        final AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);

        Assert.assertTrue("Cannot save blueprint as rule", automationSettingsPage.hasRule(RULE_NAME));
    }

    /**
     * Unlike the other blueprint checks, this one skips the WHEN clause and does not count IF
     * conditions. It reads only the first condition's name and value, then the single THEN action.
     */
    private void checkRulePageContent(final AutomationEditRulePage rulePage)
    {
        // The number of WHEN, IF and THEN clauses
        Assert.assertEquals("The blueprint has more than 1 WHEN clause", 1L, rulePage.getNumberOfWhen());
        Assert.assertEquals("The blueprint has more than 1 IF-THEN clause", 1L, rulePage.getNumberOfIfThen());

        // Ruleset description
        Assert.assertEquals("The blueprint description is not correct",
                "When the status of an issue changes, this rule will add a comment to its related issues. " +
                        "You can customize this to resolve related issues, change which issues are updated, and more.",
                rulePage.getDescription());

        // IF condition
        final AutomationComponentSummary ifCondition = rulePage.getIf(0);
        List<String> ifConditionNames = ifCondition.getStatementNameList();
        Assert.assertEquals("Wrong IF condition type", "Linked issue matches", ifConditionNames.get(0));

        Map <String, String> ifConditionStatements = ifCondition.getStatementToValueMap();
        // The value is looked up by statement name; an absent name gives null from the map and
        // fails the comparison.
        Assert.assertEquals("Wrong IF condition value", "Resolution is not empty", ifConditionStatements.get("Linked issue matches"));

        // THEN action
        final AutomationComponentSummary thenAction = rulePage.getThen(0);
        Assert.assertEquals("The blueprint has more than 1 THEN action", 1L, thenAction.getStatementCount());

        List<String> thenActionNames = thenAction.getStatementNameList();
        Assert.assertEquals("Wrong THEN action type", "Add comment", thenActionNames.get(0));

        Map<String, String> thenActionStatements = thenAction.getStatementToValueMap();
        // Expects the blueprint's preset comment text, so this rule, unlike the
        // customer-expectations one, can be saved without editing the action.
        Assert.assertEquals("Wrong THEN action value", "Please check this issue for more details", thenActionStatements.get("Add comment"));
    }
}

/*
 * Browser tests for the "Update when a linked issue changes" blueprint, whose visibility depends
 * on whether issue linking is enabled. Both tests start from freshly generated service desk data
 * with the admin account logged in. One turns issue linking off through a backdoor client and
 * expects the blueprint to be absent from the create-rule dialog. The other turns it on, expects
 * the blueprint present, opens it, and verifies the prefilled rule with checkRulePageContent. It
 * then saves the rule under a name and finds it on the project's automation settings page. Each
 * test sets the linking state it needs itself.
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

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpdateOnTransitionBlueprintWebDriverTest extends BlueprintWebDriverTestSupport {

    private static final String UPDATE_ON_LINKED_ISSUE_TRANSITIONED_BLUEPRINT_NAME = "Update when a linked issue changes";
    /**
     * The saved rule reuses the blueprint's display text as its name; hasRule later looks it up by
     * this exact string.
     */
    private static final String RULE_NAME = "Update when a linked issue changes";

    private IntegrationTestSetupResponse setupData;

    @Before
    public void setup() {
        IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshton().buildData();
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);

        product.quickLogin("admin", "admin");
    }

    @Test
    public void testBlueprintHiddenWhenIssueLinkingDisabled() {
        // Linking is switched off before the dialog is opened, so the dialog is built with the
        // feature disabled.
        getIssueLinkingBackdoorClient().deactivateIssueLinking();
        String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();

        assertFalse("Bluesprint is not hidden when issue linking is disabled", isBlueprintVisibleOnCreateRuleDialog(UPDATE_ON_LINKED_ISSUE_TRANSITIONED_BLUEPRINT_NAME, projectKey));
    }

    @Test
    public void testCreateNewRuleFromBlueprint() {
        getAutomationRestClient().asAdmin();
        // Enabled explicitly rather than relying on prior state, because the other test disables
        // it and JUnit 4 runs test methods in no fixed order.
        getIssueLinkingBackdoorClient().activateIssueLinking();
        String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();

        assertTrue("Bluesprint does not appear when issue linking is enabled", isBlueprintVisibleOnCreateRuleDialog(UPDATE_ON_LINKED_ISSUE_TRANSITIONED_BLUEPRINT_NAME, projectKey));

        AutomationEditRulePage rulePageBeforeSaving = goToBluePrintPage(UPDATE_ON_LINKED_ISSUE_TRANSITIONED_BLUEPRINT_NAME, projectKey);
        // The content is checked on the unsaved editor, before any name is entered.
        checkRulePageContent(rulePageBeforeSaving);

        rulePageBeforeSaving.enterRulesetName(RULE_NAME);
        // The returned id is not used here; success is judged from the settings page instead.
        saveRuleAndRetrieveId(rulePageBeforeSaving);

        AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);
        assertTrue("Cannot save blueprint as rule", automationSettingsPage.hasRule(RULE_NAME));
    }

    /**
     * Asserts the unsaved blueprint's shape: one WHEN, one IF-THEN, and the description text.
     * Within the IF-THEN, it checks the first IF statement's name and value, and that the THEN
     * holds a single "Add comment" with a preset message. The WHEN's own statements are not
     * inspected.
     */
    private void checkRulePageContent(AutomationEditRulePage rulePage) {
        assertEquals("The blueprint has more than 1 WHEN clause", 1, rulePage.getNumberOfWhen());
        assertEquals("The blueprint has more than 1 IF-THEN clause", 1, rulePage.getNumberOfIfThen());
        assertEquals("The blueprint description is not correct", "When the status of an issues changes, this rule will add a comment to its related issues. You can customize this to resolve related issues, change which issues are updated, and more.", rulePage.getDescription());

        AutomationComponentSummary ifCondition = rulePage.getIf(0);

        List<String> ifConditionNames = ifCondition.getStatementNameList();

        // get(0) throws if the IF holds no statements, which fails the test before the message
        // below is shown.
        assertEquals("Wrong IF condition type", "Linked issue matches", ifConditionNames.get(0));

        Map<String, String> ifConditionStatements = ifCondition.getStatementToValueMap();
        // The value is looked up by the statement's display name; a missing key returns null and
        // fails the comparison.
        assertEquals("Wrong IF condition value", "Resolution is not empty", ifConditionStatements.get("Linked issue matches"));

        AutomationComponentSummary thenAction = rulePage.getThen(0);
        assertEquals("The blueprint has more than 1 THEN action", 1, thenAction.getStatementCount());

        List<String> thenActionNames = thenAction.getStatementNameList();
        assertEquals("Wrong THEN action type", "Add comment", thenActionNames.get(0));

        Map<String, String> thenActionStatements = thenAction.getStatementToValueMap();
        // Unlike the customer-expectations blueprint, this comment action comes prefilled with
        // text, so the rule can be saved without editing it.
        assertEquals("Wrong THEN action value", "Please check this issue for more details", thenActionStatements.get("Add comment"));
    }

}

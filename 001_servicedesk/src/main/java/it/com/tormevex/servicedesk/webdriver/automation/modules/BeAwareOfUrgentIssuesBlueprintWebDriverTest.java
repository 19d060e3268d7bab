/*
 * Tests the "Be aware of urgent issues" automation blueprint through the agent settings UI. Before
 * each test, a service desk project is created through the backdoor and admin is logged in. One
 * test only checks that the blueprint can be clicked in the add-blueprint dialog. The other
 * activates issue linking, opens the blueprint's rule editor and checks its prefilled blocks and
 * description. It then saves the rule under the blueprint's own name and confirms the settings
 * page lists it.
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

public class BeAwareOfUrgentIssuesBlueprintWebDriverTest extends BlueprintWebDriverTestSupport
{

    private static final String BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_NAME = "Be aware of urgent issues";
    private static final String BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_DESC = "This rule alerts you to urgent issues when they are raised so " +
          "you can address them immediately.";
    /**
     * The rule is saved under the blueprint's name, so hasRule searches for that same text.
     */
    private static final String RULE_NAME = BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_NAME;
    private static final String IF_NAME = "Issue matches";
    private static final String THEN_NAME = "Alert user";
    private IntegrationTestSetupResponse setupData;

    @Before
    public void setup()
    {
        IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshton().buildData();
        // The response's first project supplies the key for every settings page navigation in
        // these tests.
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);

        // Login happens after the data exists, so the project is in place when admin first opens
        // its automation pages.
        product.quickLogin("admin", "admin");
    }

    @Test
    public void testBlueprintBeingVisible()
    {
        // Assert
        String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
        // This check runs without activating issue linking, unlike testCreateNewRuleFromBlueprint.
        Assert.assertTrue(isBlueprintVisibleOnCreateRuleDialog(BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_NAME, projectKey));
    }

    @Test
    public void testCreateNewRuleFromBlueprint()
    {
        // Arrange
        String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
        getAutomationRestClient().asAdmin();
        // Issue linking is switched on before any dialog is opened, so the visibility assertion
        // below sees it in its enabled state.
        getIssueLinkingBackdoorClient().activateIssueLinking();

        // Assert
        Assert.assertTrue("Bluesprint does not appear when issue linking is enabled",
              isBlueprintVisibleOnCreateRuleDialog(BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_NAME, projectKey));

        // Opens the settings page again, clicks the blueprint and selects it, returning the
        // unsaved rule editor.
        AutomationEditRulePage rulePageBeforeSaving = goToBluePrintPage(BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_NAME, projectKey);

        checkRulePageContent(rulePageBeforeSaving);

        rulePageBeforeSaving.enterRulesetName(RULE_NAME);

        // Act
        saveRuleAndRetrieveId(rulePageBeforeSaving);

        // The settings page is opened afresh after saving, so its rule list is read from a new
        // page load.
        AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);

        Assert.assertTrue("Cannot save blueprint as rule", automationSettingsPage.hasRule(RULE_NAME));
    }

    /**
     * Requires exactly one WHEN and one IF-THEN block and the exact description. The first IF and
     * THEN must each hold one statement, named "Issue matches" and "Alert user"; the WHEN block's
     * statements are not checked.
     */
    private void checkRulePageContent(AutomationEditRulePage rulePage)
    {
        // Assert
        Assert.assertEquals("The blueprint has more than 1 WHEN clause", 1, rulePage.getNumberOfWhen());
        Assert.assertEquals("The blueprint has more than 1 IF-THEN clause", 1, rulePage.getNumberOfIfThen());
        Assert.assertEquals("The blueprint description is not correct", BE_AWARE_OF_URGENT_ISSUES_BLUEPRINT_DESC, rulePage.getDescription());

        AutomationComponentSummary ifCondition = rulePage.getIf(0);
        Assert.assertEquals("The blueprint has more than 1 IF condition", 1, ifCondition.getStatementCount());
        List<String> ifConditionNames = ifCondition.getStatementNameList();
        // Index 0 is read only after the count of one has been asserted, so a missing statement
        // fails the count check first.
        Assert.assertEquals("Wrong IF condition type", "Issue matches", ifConditionNames.get(0));

        AutomationComponentSummary thenAction = rulePage.getThen(0);
        Assert.assertEquals("The blueprint has more than 1 THEN action", 1, thenAction.getStatementCount());
        List<String> thenActionNames = thenAction.getStatementNameList();
        Assert.assertEquals("Wrong THEN action type", "Alert user", thenActionNames.get(0));
    }
}

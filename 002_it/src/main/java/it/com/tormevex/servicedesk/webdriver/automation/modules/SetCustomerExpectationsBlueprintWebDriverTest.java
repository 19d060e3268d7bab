/*
 * Drives the "Set customer expectations" automation blueprint through the browser for the first
 * project of freshly generated service desk data. Setup creates the data through the test backdoor
 * and logs in as the admin account. The test then opens the blueprint in the rule editor and
 * checks the prefilled rule: one WHEN with an "Issue created" trigger, and one IF-THEN whose IF
 * carries no statements and whose THEN is a single "Add comment" action with an empty value. It
 * fills in the comment and a ruleset name, saves, and confirms the rule is listed on the project's
 * automation settings page.
 */
package it.com.tormevex.servicedesk.webdriver.automation.modules;

import com.atlassian.servicedesk.agent.settings.automation.AutomationEditRulePage;
import com.atlassian.servicedesk.agent.settings.automation.AutomationSettingsPage;
import com.atlassian.servicedesk.agent.settings.automation.component.AutomationComponentSummary;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;

import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SetCustomerExpectationsBlueprintWebDriverTest extends BlueprintWebDriverTestSupport {
    private static final String SET_CUSTOMER_EXPECTATIONS_BLUEPRINT_NAME = "Set customer expectations";
    private static final String RULE_NAME = "Set customer expectations rule";
    /**
     * Filled by setup before every test; the test reads only the first project from it.
     */
    private IntegrationTestSetupResponse setupData;

    @Before
    public void setup() {
        // The data model is only built here. The next line creates it through the backdoor, and
        // its response supplies the project key used later.
        IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshton().buildData();
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);

        product.quickLogin("admin", "admin");
    }

    @Test
    public void testAccessThenCreateNewRulesetFromBlueprint() {
        getAutomationRestClient().asAdmin();

        // Takes the first project in the setup response; get(0) throws if setup produced no
        // project.
        String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();

        AutomationEditRulePage blueprintPage = goToBluePrintPage(SET_CUSTOMER_EXPECTATIONS_BLUEPRINT_NAME, projectKey);
        // The popup is dismissed before any assertion reads the editor's contents.
        blueprintPage.closeJiraInsiderPopup();

        assertEquals("The blueprint has more than 1 WHEN clause", 1, blueprintPage.getNumberOfWhen());
        assertEquals("The blueprint has more than 1 IF-THEN clause", 1, blueprintPage.getNumberOfIfThen());
        assertEquals("The blueprint description is not correct", "Let customers know of expected resolution times when they raise a request.", blueprintPage.getDescription());

        // Index 0 is the only WHEN, since the count was asserted to be 1 just above.
        AutomationComponentSummary whenClause = blueprintPage.getWhen(0);
        assertEquals("The blueprint has more than 1 WHEN handler", 1, whenClause.getStatementCount());
        assertEquals("Wrong WHEN handler type", "Issue created", whenClause.getStatementNameList().get(0));

        AutomationComponentSummary ifCondition = blueprintPage.getIf(0);
        // The IF side of the single IF-THEN exists but is expected to hold zero statements.
        assertEquals("The blueprint has no IF condition", 0, ifCondition.getStatementCount());

        AutomationComponentSummary thenAction = blueprintPage.getThen(0);
        assertEquals("The blueprint has more than 1 THEN action", 1, thenAction.getStatementCount());
        assertEquals("Wrong THEN action type", "Add comment", thenAction.getStatementNameList().get(0));
        // The map is keyed by the statement's display name. The blueprint's comment must be the
        // empty string: a missing key yields null and fails this assertion.
        assertEquals("Wrong THEN action value", "", thenAction.getStatementToValueMap().get("Add comment"));

        // Writes text into the first comment action, so the saved rule carries a non-empty comment
        // instead of the blueprint's empty default.
        thenAction.getDetailPanel().editCommentThenAction(0, "This is a comment.");

        blueprintPage.enterRulesetName(RULE_NAME);
        blueprintPage.saveRule();

        // Saving is checked by reloading the project's settings page and looking the rule up by
        // its name.
        AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);
        assertTrue("Cannot save blueprint as rule", automationSettingsPage.hasRule(RULE_NAME));
    }
}

/*
 * Opens the "Set customer expectations" blueprint for the first project created in setup and
 * checks its single "Issue created" trigger, its empty condition block and its single "Add
 * comment" action. It then fills in comment text, saves the rule under RULE_NAME, and confirms the
 * settings page lists that name. Setup builds fresh service desk data through the backdoor before
 * each test and logs the browser in as admin.
 */
package it.com.tormevex.servicedesk.webdriver.automation.modules;

import com.atlassian.servicedesk.agent.settings.automation.AutomationEditRulePage;
import com.atlassian.servicedesk.agent.settings.automation.component.AutomationComponentSummary;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;

import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SetCustomerExpectationsBlueprintWebDriverTest extends BlueprintWebDriverTestSupport
{
    private static final String SET_CUSTOMER_EXPECTATIONS_BLUEPRINT_NAME = "Set customer expectations";
    private static final String RULE_NAME = "Set customer expectations rule";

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

        final String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
        final AutomationEditRulePage blueprintPage = goToBluePrintPage(SET_CUSTOMER_EXPECTATIONS_BLUEPRINT_NAME, projectKey);
        // The popup is closed before any element on the page is read or edited.
        blueprintPage.closeJiraInsiderPopup();

        // The number of WHEN, IF and THEN clauses
        Assert.assertEquals("The blueprint has more than 1 WHEN clause", 1L, blueprintPage.getNumberOfWhen());
        Assert.assertEquals("The blueprint has more than 1 IF-THEN clause", 1L, blueprintPage.getNumberOfIfThen());

        // Ruleset description
        Assert.assertEquals("The blueprint description is not correct",
                "Let customers know of expected resolution times when they raise a request.",
                blueprintPage.getDescription());

        // WHEN clause
        final AutomationComponentSummary whenClause = blueprintPage.getWhen(0);
        Assert.assertEquals("The blueprint has more than 1 WHEN handler", 1L, whenClause.getStatementCount());

        Assert.assertEquals("Wrong WHEN handler type", "Issue created", whenClause.getStatementNameList().get(0));

        // IF condition
        final AutomationComponentSummary ifCondition = blueprintPage.getIf(0);
        // The IF block must exist, since getIf(0) is read, but must hold zero statements.
        Assert.assertEquals("The blueprint has no IF condition", 0L, ifCondition.getStatementCount());


        // THEN action
        final AutomationComponentSummary thenAction = blueprintPage.getThen(0);
        Assert.assertEquals("The blueprint has more than 1 THEN action", 1L, thenAction.getStatementCount());

        Assert.assertEquals("Wrong THEN action type", "Add comment", thenAction.getStatementNameList().get(0));
        // The action starts with no comment value, which is why text is entered below before the
        // rule is saved.
        Assert.assertEquals("Wrong THEN action value", "", thenAction.getStatementToValueMap().get("Add comment"));

        // Add comment to the action.
        thenAction.getDetailPanel().editCommentThenAction(0, "This is a comment.");

        blueprintPage.enterRulesetName(RULE_NAME);
        blueprintPage.saveRule();

        // The settings page is opened inline, and only the presence of the rule name is asserted.
        Assert.assertTrue("Cannot save blueprint as rule", goToAutomationSettingsPage(projectKey).hasRule(RULE_NAME));
    }
}

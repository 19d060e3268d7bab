/*
 * Tests the "Custom rule" blueprint. After test data is created and admin is logged in, it opens
 * the blueprint editor and asserts the editor starts with one empty WHEN, IF and THEN block and
 * the expected description. It then adds an issue-commented trigger, a Customer user-type
 * condition and a comment action. Finally it saves the rule as "Custom rule set" and checks that
 * the settings page lists it.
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
  private static final String RULE_NAME = "Custom rule set";

  private IntegrationTestSetupResponse setupData;

  @Before
  public void setup() {
    IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshton().buildData();
    setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);

    product.quickLogin("admin", "admin");
  }

  @Test
  public void testAccessThenCreateNewRulesetFromBlueprint() {
    // Arrange
    getAutomationRestClient().asAdmin();
    String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
    AutomationEditRulePage rulePageBeforeSaving = goToBluePrintPage(CUSTOM_RULE_BLUEPRINT_NAME, projectKey);

    // Assert
    checkRulePageContent(rulePageBeforeSaving);

    // Act
    rulePageBeforeSaving.getWhen(0).getDetailPanel()
          .addIssueCommentedWhenHandler()
          .closeDetailPanel();

    // Each block's detail panel is filled and closed before the next block's panel is opened.
    rulePageBeforeSaving.getIf(0).getDetailPanel()
          .addUserTypeIfCondition("Customer")
          .closeDetailPanel();

    // The THEN block gets a comment action with fixed text.
    rulePageBeforeSaving.getThen(0).getDetailPanel()
          .addCommentThenAction("This is a comment")
          .closeDetailPanel();

    rulePageBeforeSaving.enterRulesetName(RULE_NAME);
    // No trace event is awaited after saving; the check below relies on opening the settings page
    // afresh.
    rulePageBeforeSaving.saveRule();

    // Assert
    AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);
    Assert.assertTrue("Cannot save blueprint as rule", automationSettingsPage.hasRule(RULE_NAME));
  }

  /**
   * The custom blueprint must start empty: one WHEN and one IF-THEN block, each with zero
   * statements, and the exact description "Create your own custom rule.".
   */
  private void checkRulePageContent(AutomationEditRulePage rulePage) {
    // Assert
    Assert.assertEquals("The blueprint has more than 1 WHEN clause", 1, rulePage.getNumberOfWhen());
    Assert.assertEquals("The blueprint has more than 1 IF-THEN clause", 1, rulePage.getNumberOfIfThen());
    Assert.assertEquals("The blueprint description is not correct", "Create your own custom rule.", rulePage.getDescription());

    AutomationComponentSummary whenClause = rulePage.getWhen(0);
    // A count of zero is expected, so this message appears when the block already holds a
    // statement.
    Assert.assertEquals("The blueprint has WHEN handler", 0, whenClause.getStatementCount());

    AutomationComponentSummary ifCondition = rulePage.getIf(0);
    Assert.assertEquals("The blueprint has IF condition", 0, ifCondition.getStatementCount());

    AutomationComponentSummary thenAction = rulePage.getThen(0);
    Assert.assertEquals("The blueprint has THEN action", 0, thenAction.getStatementCount());
  }
}

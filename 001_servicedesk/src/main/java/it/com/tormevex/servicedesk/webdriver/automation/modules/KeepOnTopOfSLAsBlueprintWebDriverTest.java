/*
 * Tests the "Keep on top of SLAs" blueprint. After test data is created and admin is logged in, it
 * opens the blueprint editor and checks the prefilled trigger, condition and action, including
 * each one's displayed value. It then saves the rule as "Keep on top of SLAs rule" without changes
 * and confirms that the settings page lists it.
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
  private static final String RULE_NAME = "Keep on top of SLAs rule";

  private IntegrationTestSetupResponse setupData;

  @Before
  public void setup() {
    IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshton().buildData();
    setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);

    // The "admin" login here is the same username the THEN action is expected to show.
    product.quickLogin("admin", "admin");
  }

  @Test
  public void testAccessThenCreateNewRulesetFromBlueprint() {
    // Arrange
    getAutomationRestClient().asAdmin();
    String projectKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
    AutomationEditRulePage rulePageBeforeSaving = goToBluePrintPage(KEEP_ON_TOP_OF_SLAS_BLUEPRINT_NAME, projectKey);

    // Assert
    checkRulePageContent(rulePageBeforeSaving);

    // Act
    rulePageBeforeSaving.enterRulesetName(RULE_NAME);
    // The save is not awaited through a trace event; the settings page is opened afresh for the
    // check.
    rulePageBeforeSaving.saveRule();

    // Assert
    AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);
    Assert.assertTrue("Cannot save blueprint as rule", automationSettingsPage.hasRule(RULE_NAME));
  }

  /**
   * Beyond counts and names, this checks the value each statement displays, using the
   * statement-to-value map keyed by statement name.
   */
  private void checkRulePageContent(AutomationEditRulePage rulePage) {
    // Assert
    Assert.assertEquals("The blueprint has more than 1 WHEN clause", 1, rulePage.getNumberOfWhen());
    Assert.assertEquals("The blueprint has more than 1 IF-THEN clause", 1, rulePage.getNumberOfIfThen());
    Assert.assertEquals("The blueprint description is not correct", "This rule alerts you to at-risk SLAs so you can stay on top of important issues.", rulePage.getDescription());

    AutomationComponentSummary whenClause = rulePage.getWhen(0);
    Assert.assertEquals("The blueprint has more than 1 WHEN handler", 1, whenClause.getStatementCount());
    Assert.assertEquals("Wrong WHEN handler type", "SLA time remaining", whenClause.getStatementNameList().get(0));
    // The value is the rendered text of the SLA metric and threshold, compared as one exact
    // string.
    Assert.assertEquals("Wrong WHEN handler value", "Time to resolution is At risk (30 min remaining)", whenClause.getStatementToValueMap().get("SLA time remaining"));

    AutomationComponentSummary ifCondition = rulePage.getIf(0);
    Assert.assertEquals("The blueprint has more than 1 IF condition", 1, ifCondition.getStatementCount());
    Assert.assertEquals("Wrong IF condition type", "Issue matches", ifCondition.getStatementNameList().get(0));
    // The IF condition must show "All issues" as the value for "Issue matches".
    Assert.assertEquals("Wrong IF condition value", "All issues", ifCondition.getStatementToValueMap().get("Issue matches"));

    AutomationComponentSummary thenAction = rulePage.getThen(0);
    Assert.assertEquals("The blueprint has more than 1 THEN action", 1, thenAction.getStatementCount());
    Assert.assertEquals("Wrong THEN action type", "Alert user", thenAction.getStatementNameList().get(0));
    // The Alert user action must show "admin" as its value.
    Assert.assertEquals("Wrong THEN action value", "admin", thenAction.getStatementToValueMap().get("Alert user"));
  }
}

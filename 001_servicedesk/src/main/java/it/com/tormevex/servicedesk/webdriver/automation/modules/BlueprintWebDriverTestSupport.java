/*
 * Base class for automation blueprint WebDriver tests. It holds the JIRA tested product and its
 * driver, REST clients for the automation API and its backdoor endpoints, and site-wide dark
 * feature control. The constructor binds a TraceContext and builds each client from baseUrl() plus
 * a fixed path, so subclasses reach ready clients through getters. Navigation helpers go from the
 * settings page through the add-blueprint dialog to a rule editor. saveRuleAndRetrieveId saves
 * that editor and reads the new rule's id from the arguments of the page's trace event.
 */
package it.com.tormevex.servicedesk.webdriver.automation.modules;

import com.atlassian.Products;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.jira.testkit.client.DarkFeaturesControl;
import com.atlassian.servicedesk.agent.settings.automation.AutomationBlueprintDialog;
import com.atlassian.servicedesk.agent.settings.automation.AutomationEditRulePage;
import com.atlassian.servicedesk.agent.settings.automation.AutomationSettingsPage;

import io.atlassian.fugue.Functions;
import io.atlassian.fugue.Iterables;

import it.com.tormevex.servicedesk.plugins.automation.rest.client.AutomationBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.IssueLinkingBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RestClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleSetBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleSetClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.WebDriver;

public abstract class BlueprintWebDriverTestSupport extends BaseServiceDeskWebDriverTest {
  protected static final String SERVICEDESK_PORTAL_ID = "SD";
  private static final String AUTOMATION_PATH = "/rest/servicedesk/automation/1";
  private static final String AUTOMATION_BACKDOOR_PATH = "/rest/servicedesk/automation/backdoor/1";
  private static final String ISSUE_LINKING_BACKDOOR_PATH = "/rest/servicedesk/automation/backdoor/1/issue-linking";
  private static final String RULESET_BACKDOOR_PATH = "/rest/servicedesk/automation/backdoor/1/ruleset";

  protected final JiraTestedProduct product = Products.JIRA();
  /**
   * Field initializers run in declaration order, so product must be declared above this line for
   * getTester() to be reachable.
   */
  protected final WebDriver driver = product.getTester().getDriver().getDriver();

  private TraceContext traceContext;
  /**
   * Static, so one Backdoor is shared by every test instance of every subclass.
   */
  protected static final Backdoor jiraBackdoor = new Backdoor(environmentData());
  private RestClient automationRestClient;
  private AutomationBackdoorClient automationBackdoorClient;
  private IssueLinkingBackdoorClient issueLinkingBackdoorClient;
  private RuleSetBackdoorClient ruleSetBackdoorClient;
  private RuleSetClient ruleSetClient;

  protected final DarkFeaturesControl darkFeaturesControl = new DarkFeaturesControl(environmentData());

  protected BlueprintWebDriverTestSupport() {
    // Bound once per instance; its checkpoints are what saveRuleAndRetrieveId waits on.
    traceContext = product.getPageBinder().bind(TraceContext.class);
    automationRestClient = new RestClient(baseUrl(), AUTOMATION_PATH);
    // The rule set client wraps the value returned by asAdmin on the automation client.
    ruleSetClient = new RuleSetClient(automationRestClient.asAdmin());

    RestClient automationBackdoorRestClient = new RestClient(baseUrl(), AUTOMATION_BACKDOOR_PATH);
    automationBackdoorClient = new AutomationBackdoorClient(automationBackdoorRestClient);

    RestClient issueLinkingBackdoorRestClient = new RestClient(baseUrl(), ISSUE_LINKING_BACKDOOR_PATH);
    issueLinkingBackdoorClient = new IssueLinkingBackdoorClient(issueLinkingBackdoorRestClient);

    RestClient ruleSetBackdoorRestClient = new RestClient(baseUrl(), RULESET_BACKDOOR_PATH);
    ruleSetBackdoorClient = new RuleSetBackdoorClient(ruleSetBackdoorRestClient);
  }

  public void quickLoginAsPowerAdmin() {
    product.quickLogin("powerad", "powerad");
  }

  public void enableFeature(String... keys) {
    for (String key : keys) {
      // Each key gets ".enabled" appended; enableFeature("x") turns on the site flag "x.enabled".
      darkFeaturesControl.enableForSite(key + ".enabled");
    }
  }

  public void disableFeature(String... keys) {
    for (String key : keys) {
      // Disabling is done by enabling a separate flag with a ".disabled" suffix, so
      // disableFeature("x") turns on "x.disabled" and leaves "x.enabled" as it was.
      darkFeaturesControl.enableForSite(key + ".disabled");
    }
  }

  public TraceContext getTraceContext() {
    return traceContext;
  }

  public RuleSetClient getRuleSetClient() {
    return ruleSetClient;
  }

  public RestClient getAutomationRestClient() {
    return automationRestClient;
  }

  public AutomationBackdoorClient getAutomationBackdoorClient() {
    return automationBackdoorClient;
  }

  public IssueLinkingBackdoorClient getIssueLinkingBackdoorClient() {
    return issueLinkingBackdoorClient;
  }

  public RuleSetBackdoorClient getRuleSetBackdoorClient() {
    return ruleSetBackdoorClient;
  }

  /**
   * Returns false only when clicking throws ElementNotVisibleException; any other exception
   * propagates, and the dialog is left open either way.
   */
  public boolean isBlueprintVisibleOnCreateRuleDialog(String blueprintName, String projectKey) {
    AutomationBlueprintDialog dialog = goToAutomationSettingsPage(projectKey).clickAddBlueprint();

    try {
      dialog.clickOnBlueprint(blueprintName);
      return true;
    } catch (final ElementNotVisibleException ex) {
      return false;
    }
  }

  public AutomationSettingsPage goToAutomationSettingsPage(String projectKey) {
    AutomationSettingsPage automationSettingsPage = product.getPageBinder().navigateToAndBind(AutomationSettingsPage.class, projectKey);
    // Every caller gets the page with its AUI flags already closed.
    automationSettingsPage.closeAUIFlags();
    return automationSettingsPage;
  }

  public AutomationEditRulePage goToBluePrintPage(String blueprintName, String projectKey) {
    AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);
    automationSettingsPage.closeAUIFlags();
    AutomationBlueprintDialog dialog = automationSettingsPage.clickAddBlueprint();
    dialog.clickOnBlueprint(blueprintName);
    // Selecting the clicked blueprint yields its rule editor, which has not been saved yet.
    return dialog.selectBlueprint();
  }

  protected long saveRuleAndRetrieveId(AutomationEditRulePage editRulePage) {
    // The checkpoint is taken before saving, so waitFor and getArguments match only render events
    // raised after the save.
    Tracer checkpoint = getTraceContext().checkpoint();
    editRulePage.saveRule();
    getTraceContext().waitFor(checkpoint, "automation.list.page.render.complete");

    List<Map<String, Object>> list = getTraceContext().getArguments(checkpoint, "automation.list.page.render.complete");
    // Uses the first event's "value" when it is a non-empty list whose last item is a Number; for
    // {"value": [12, 57]} the id is 57L. A missing event, a missing value, a non-list, an empty
    // list or a non-number last item throws RuntimeException showing the raw list.
    return Iterables.first(list)
          .map(item -> item.get("value"))
          .flatMap(Functions.isInstanceOf(List.class))
          .filter(CollectionUtils::isNotEmpty)
          .map(l -> l.get(l.size() - 1))
          .flatMap(Functions.isInstanceOf(Number.class))
          .map(Number::longValue)
          .getOrThrow(() -> new RuntimeException("Failed to find a valid id. Started with " + list));
  }
}

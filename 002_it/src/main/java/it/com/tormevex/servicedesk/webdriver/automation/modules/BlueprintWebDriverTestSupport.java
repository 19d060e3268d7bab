/*
 * Shared base for the blueprint browser tests. Each instance starts its own tested product, binds
 * a trace context to it, and builds REST clients for the automation API and its backdoor
 * endpoints, all rooted at the local test-kit base URL. Subclasses open pages with
 * goToAutomationSettingsPage and goToBluePrintPage and save with saveRuleAndRetrieveId, which
 * reads the new rule set id from a trace event raised after a checkpoint. The environment data,
 * base URL and Jira backdoor are static and shared by all instances, while the product, driver,
 * trace context and clients belong to one test instance.
 */
package it.com.tormevex.servicedesk.webdriver.automation.modules;

import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.jira.testkit.client.DarkFeaturesControl;
import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;
import com.atlassian.pageobjects.TestedProductFactory;
import com.atlassian.servicedesk.agent.settings.automation.AutomationBlueprintDialog;
import com.atlassian.servicedesk.agent.settings.automation.AutomationEditRulePage;
import com.atlassian.servicedesk.agent.settings.automation.AutomationSettingsPage;

import it.com.tormevex.servicedesk.plugins.automation.rest.client.AutomationBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.IssueLinkingBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RestClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleSetBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleSetClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.util.List;
import java.util.Map;

import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.WebDriver;

public abstract class BlueprintWebDriverTestSupport extends BaseServiceDeskWebDriverTest
{
    protected static final String SERVICEDESK_PORTAL_ID = "SD";
    private static final String AUTOMATION_PATH = "/rest/servicedesk/automation/1";
    private static final String AUTOMATION_BACKDOOR_PATH = "/rest/servicedesk/automation/backdoor/1";
    /**
     * Both backdoor sub-paths extend AUTOMATION_BACKDOOR_PATH with one more path segment.
     */
    private static final String ISSUE_LINKING_BACKDOOR_PATH = "/rest/servicedesk/automation/backdoor/1/issue-linking";
    private static final String RULESET_BACKDOOR_PATH = "/rest/servicedesk/automation/backdoor/1/ruleset";
    private static final TestKitLocalEnvironmentData testData = new TestKitLocalEnvironmentData();
    /**
     * Computed once at class load from testData; every RestClient built in the constructor is
     * rooted at this URL.
     */
    private static final String baseUrl = testData.getBaseUrl().toExternalForm();

    protected final JiraTestedProduct product;
    protected final WebDriver driver;
    /**
     * Bound once in the constructor; saveRuleAndRetrieveId reads trace events through it.
     */
    private TraceContext traceContext;

    protected static final Backdoor jiraBackdoor = new Backdoor(testData);

    // REST clients
    private RestClient automationRestClient;
    private AutomationBackdoorClient automationBackdoorClient;
    private IssueLinkingBackdoorClient issueLinkingBackdoorClient;
    private RuleSetBackdoorClient ruleSetBackdoorClient;
    private RuleSetClient ruleSetClient;

    protected final DarkFeaturesControl darkFeaturesControl = new DarkFeaturesControl(testData);

    /**
     * The product must be created first, because the driver and the trace context are both taken
     * from it.
     */
    protected BlueprintWebDriverTestSupport()
    {
        product = TestedProductFactory.create(JiraTestedProduct.class);
        driver = product.getTester().getDriver().getDriver();

        traceContext = product.getPageBinder().bind(TraceContext.class);

        automationRestClient = new RestClient(baseUrl, AUTOMATION_PATH);
        // The rule set client wraps whatever asAdmin() returns from the automation client, rather
        // than the client itself.
        ruleSetClient = new RuleSetClient(automationRestClient.asAdmin());

        RestClient automationBackdoorRestClient = new RestClient(baseUrl, AUTOMATION_BACKDOOR_PATH);
        automationBackdoorClient = new AutomationBackdoorClient(automationBackdoorRestClient);

        RestClient issueLinkingBackdoorRestClient = new RestClient(baseUrl, ISSUE_LINKING_BACKDOOR_PATH);
        issueLinkingBackdoorClient = new IssueLinkingBackdoorClient(issueLinkingBackdoorRestClient);

        RestClient ruleSetBackdoorRestClient = new RestClient(baseUrl, RULESET_BACKDOOR_PATH);
        ruleSetBackdoorClient = new RuleSetBackdoorClient(ruleSetBackdoorRestClient);
    }

    public void quickLoginAsPowerAdmin()
    {
        product.quickLogin("powerad", "powerad");
    }

    /**
     * Appends ".enabled" to each key and enables that site-wide dark feature, so "foo" enables
     * "foo.enabled". With no keys nothing is changed.
     */
    public void enableFeature(String... keys)
    {
        for (String key : keys)
        {
            darkFeaturesControl.enableForSite(key + ".enabled");
        }
    }

    /**
     * Also calls enableForSite, with a ".disabled" suffix, so "foo" enables the site-wide dark
     * feature "foo.disabled". With no keys nothing is changed.
     */
    public void disableFeature(String... keys)
    {
        for (String key : keys)
        {
            darkFeaturesControl.enableForSite(key + ".disabled");
        }
    }

    public TraceContext getTraceContext()
    {
        return traceContext;
    }

    public RuleSetClient getRuleSetClient()
    {
        return ruleSetClient;
    }

    public RestClient getAutomationRestClient()
    {
        return automationRestClient;
    }

    public AutomationBackdoorClient getAutomationBackdoorClient()
    {
        return automationBackdoorClient;
    }

    public IssueLinkingBackdoorClient getIssueLinkingBackdoorClient()
    {
        return issueLinkingBackdoorClient;
    }

    public RuleSetBackdoorClient getRuleSetBackdoorClient()
    {
        return ruleSetBackdoorClient;
    }

    /**
     * Opens the settings page, opens the add-blueprint dialog and tries to click the named card.
     * Returns false only on ElementNotVisibleException; any other failure propagates. On success
     * the dialog is left open with that card clicked.
     */
    public boolean isBlueprintVisibleOnCreateRuleDialog(final String blueprintName, final String projectKey)
    {
        AutomationBlueprintDialog dialog = goToAutomationSettingsPage(projectKey).clickAddBlueprint();

        try
        {
            dialog.clickOnBlueprint(blueprintName);
            return true;
        }catch (ElementNotVisibleException ex)
        {
            return false;
        }
    }

    /**
     * Navigates to and binds the project's automation settings page, then closes any AUI flags
     * before handing the page back.
     */
    public AutomationSettingsPage goToAutomationSettingsPage(final String projectKey)
    {
        AutomationSettingsPage automationSettingsPage = product.getPageBinder().navigateToAndBind(AutomationSettingsPage.class, projectKey);
        automationSettingsPage.closeAUIFlags();
        return automationSettingsPage;
    }

    /**
     * Unlike the visibility check, this method lets ElementNotVisibleException propagate when the
     * card cannot be clicked. selectBlueprint() turns the chosen card into an unsaved edit page.
     */
    public AutomationEditRulePage goToBluePrintPage(final String blueprintName, final String projectKey)
    {
        AutomationSettingsPage automationSettingsPage = goToAutomationSettingsPage(projectKey);
        automationSettingsPage.closeAUIFlags();

        final AutomationBlueprintDialog dialog = automationSettingsPage.clickAddBlueprint();
        dialog.clickOnBlueprint(blueprintName);
        final AutomationEditRulePage rulePage = dialog.selectBlueprint();

        return rulePage;
    }

    /**
     * Saves the rule and returns the rule set id reported by the rule-list page that renders after
     * the save.
     */
    protected long saveRuleAndRetrieveId(AutomationEditRulePage editRulePage)
    {
        // The checkpoint is taken before saveRule, so getArguments returns only events raised
        // after it and not an earlier page render.
        Tracer checkpoint = getTraceContext().checkpoint();
        editRulePage.saveRule();

        List<Map<String, Object>> list = getTraceContext().getArguments(checkpoint, "automation.list.page.render.complete");
        // Reads the "value" argument of the first matching event as a raw list of rule set ids.
        List ruleSetIdList = (List)(list.get(0).get("value"));
        // Takes the last id in the list; for a value of [4, 9] the method returns 9.
        long ruleSetId = (long) ruleSetIdList.get(ruleSetIdList.size() - 1);
        return ruleSetId;
    }
}

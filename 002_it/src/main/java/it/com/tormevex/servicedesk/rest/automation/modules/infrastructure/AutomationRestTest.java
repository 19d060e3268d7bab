/*
 * Base class for automation integration tests that builds every REST client once per test instance
 * and hands them out through getters. The constructor reads the base URL from a static environment
 * shared by all instances, creates three RestClient roots (automation, backdoor and service desk
 * modules), and builds the typed clients on top of them. Several typed clients share one root. The
 * test helper is built last, from clients made earlier. The remaining methods toggle site dark
 * features and make per-project ids by appending the project id to fixed prefixes.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.infrastructure;

import com.atlassian.jira.testkit.client.restclient.IssueLinkTypeClient;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;
import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;

import it.com.tormevex.servicedesk.plugins.automation.rest.client.AutomationAuditClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.AutomationBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.FuncTestRuleSetDaoProxyClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.ProjectRunAsUserContextConfigClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RestClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleComponentClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleSetBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleSetClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AutomationRestTest extends BaseServiceDeskIntegrationTest {

    private static final Logger log = LoggerFactory.getLogger(AutomationRestTest.class);

    /**
     * Prefixes that getUniqueWhenActionId and getUniqueIfActionId combine with a project id.
     */
    protected static final String WHEN_ACTION_ID = "when-test-action";
    protected static final String IF_ACTION_ID = "if-test-action";

    /**
     * Each of these three roots is bound to one of the path constants below and is shared by the
     * typed clients built from it.
     */
    private final RestClient automationClient;
    private final RestClient backdoorClient;
    private final RestClient automationModulesClient;
    private final ProjectRunAsUserContextConfigClient projectRunAsUserContextConfigClient;
    private final RuleSetClient ruleSetClient;
    private final FuncTestRuleSetDaoProxyClient funcTestRuleSetDaoProxyClient;
    private final RuleComponentClient ruleComponentClient;
    private final AutomationBackdoorClient automationBackdoorClient;
    private final AutomationTestHelper automationTestHelper;
    private final CustomerRequestTestHelper customerRequestTestHelper;
    private final RuleSetBackdoorClient ruleSetBackdoorClient;
    private final IssueLinkTypeClient issueLinkTypeClient;
    private final TransitionsClient transitionsClient;

    private static final String AUTOMATION_PATH = "/rest/servicedesk/automation/1";
    private static final String BACKDOOR_PATH = "/rest/servicedesk/automation/backdoor/1";
    private static final String AUTOMATION_MODULES_PATH = "/rest/servicedesk/automation/servicedeskmodules/1";

    /**
     * Static, so every test instance and the static getEnvironmentData read the same environment
     * settings.
     */
    private static final TestKitLocalEnvironmentData testData = new TestKitLocalEnvironmentData();

    protected final AutomationAuditClient automationAuditClient;


    protected static final Logger LOG = LoggerFactory.getLogger(AutomationRestTest.class);

    protected AutomationRestTest() {
        final String baseUrl = testData.getBaseUrl().toExternalForm();

        // The project run-as config, rule set, audit and rule component clients all wrap this one
        // automation root.
        automationClient = new RestClient(baseUrl, AUTOMATION_PATH);
        projectRunAsUserContextConfigClient = new ProjectRunAsUserContextConfigClient(automationClient);
        ruleSetClient = new RuleSetClient(automationClient);
        automationAuditClient = new AutomationAuditClient(automationClient);

        ruleComponentClient = new RuleComponentClient(automationClient);
        // Built straight from the environment data rather than from one of the automation
        // RestClient roots.
        issueLinkTypeClient = new IssueLinkTypeClient(testData);

        // The rule set backdoor, automation backdoor and DAO proxy clients all share this backdoor
        // root.
        backdoorClient = new RestClient(baseUrl, BACKDOOR_PATH);
        ruleSetBackdoorClient = new RuleSetBackdoorClient(backdoorClient);
        transitionsClient = new TransitionsClient(getEnvironmentData());

        automationBackdoorClient = new AutomationBackdoorClient(backdoorClient);
        funcTestRuleSetDaoProxyClient = new FuncTestRuleSetDaoProxyClient(backdoorClient);
        // Must follow the creation of the rule set, transitions, backdoor and audit clients,
        // because it receives them.
        automationTestHelper = new AutomationTestHelper(ruleSetClient, transitionsClient, automationBackdoorClient, automationAuditClient);
        customerRequestTestHelper = new CustomerRequestTestHelper();

        automationModulesClient = new RestClient(baseUrl, AUTOMATION_MODULES_PATH);

        // Runs in every constructor, so each test starts with Jira's secure administrator sessions
        // turned off for its admin REST calls.
        backdoor.websudo().disable();
    }

    public RestClient getAutomationClient() {
        return automationClient;
    }

    public ProjectRunAsUserContextConfigClient getProjectRunAsUserContextConfigClient() {
        return projectRunAsUserContextConfigClient;
    }

    /**
     * Appends ".enabled" to each key and turns that on as a site-wide dark feature, so "foo"
     * enables "foo.enabled"; with no keys it does nothing.
     */
    public void enableFeature(String ...keys) {
        for (String key : keys) {
            backdoor.darkFeatures().enableForSite(key + ".enabled");
        }
    }

    /**
     * Also calls enableForSite, with the ".disabled" suffix: "foo" turns on the site feature
     * "foo.disabled".
     */
    public void disableFeature(String ...keys) {
        for (String key : keys) {
            backdoor.darkFeatures().enableForSite(key + ".disabled");
        }
    }

    public RestClient getBackdoorClient() {
        return backdoorClient;
    }

    public RestClient getAutomationModulesClient() {
        return automationModulesClient;
    }

    public RuleSetClient getRuleSetClient() {
        return ruleSetClient;
    }

    public RuleComponentClient getRuleComponentClient() {
        return ruleComponentClient;
    }

    public AutomationAuditClient getAutomationAuditClient() {
        return automationAuditClient;
    }

    public IssueLinkTypeClient getIssueLinkTypeClient() {
        return issueLinkTypeClient;
    }

    public AutomationBackdoorClient getAutomationBackdoorClient() {
        return automationBackdoorClient;
    }

    public TransitionsClient getTransitionsClient() {
        return transitionsClient;
    }

    public AutomationTestHelper getTestHelper() {
        return automationTestHelper;
    }

    public CustomerRequestTestHelper getCustomerRequestTestHelper() {
        return customerRequestTestHelper;
    }

    public FuncTestRuleSetDaoProxyClient getFuncTestRuleSetDaoProxyClient() {
        return funcTestRuleSetDaoProxyClient;
    }

    public static TestKitLocalEnvironmentData getEnvironmentData() {
        return testData;
    }

    public RuleSetBackdoorClient getRuleSetBackdoorClient() {
        return ruleSetBackdoorClient;
    }

    /**
     * Plain string concatenation: project 10000 gives "ifSucceedsWhen10000", and a null id gives
     * "ifSucceedsWhennull".
     */
    public String getIfWhenIdForProject(Long projectId) {
        return "ifSucceedsWhen" + projectId;
    }

    public String getThenWhenIdForProject(Long projectId) {
        return "thenSucceedsWhen" + projectId;
    }

    /**
     * Prefix plus the given id, so "10000" gives "when-test-action10000".
     */
    public String getUniqueWhenActionId(String projectId) {
        return WHEN_ACTION_ID + projectId;
    }

    public String getUniqueIfActionId(String projectId) {
        return IF_ACTION_ID + projectId;
    }

}

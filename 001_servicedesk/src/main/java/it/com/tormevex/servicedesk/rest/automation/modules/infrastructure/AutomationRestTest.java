/*
 * Base class for automation REST integration tests. Its constructor builds three RestClients on
 * the same base URL with different path prefixes: public automation API, backdoor and service desk
 * modules. It wraps them in typed clients and adds Jira testkit clients and two test helpers, all
 * exposed through getters. It also derives when and action ids for tests and switches dark
 * features through the backdoor.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.infrastructure;

import com.atlassian.jira.testkit.client.restclient.IssueLinkTypeClient;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;

import it.com.tormevex.servicedesk.plugins.automation.rest.client.AutomationAuditClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.AutomationBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.FuncTestRuleSetDaoProxyClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.ProjectRunAsUserContextConfigClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RestClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleComponentClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleSetBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleSetClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import org.apache.commons.lang3.RandomStringUtils;

public abstract class AutomationRestTest extends BaseServiceDeskIntegrationTest
{
    /**
     * Prefixes for action ids built by getUniqueWhenActionId and getUniqueIfActionId.
     */
    protected static final String WHEN_ACTION_ID = "when-test-action";
    protected static final String IF_ACTION_ID = "if-test-action";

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

    /**
     * Path prefixes appended to the base URL; each RestClient is bound to one of them.
     */
    private static final String AUTOMATION_PATH = "/rest/servicedesk/automation/1";
    private static final String BACKDOOR_PATH = "/rest/servicedesk/automation/backdoor/1";
    private static final String AUTOMATION_MODULES_PATH = "/rest/servicedesk/automation/servicedeskmodules/1";

    protected final AutomationAuditClient automationAuditClient;

    /**
     * Construction order matters. automationClient must exist before the four clients that wrap
     * it, and backdoorClient before the rule set backdoor, automation backdoor and DAO proxy
     * clients. AutomationTestHelper follows the rule set, transitions, automation backdoor and
     * audit clients it receives. Websudo is disabled on every construction, that is, for each test
     * instance.
     */
    protected AutomationRestTest()
    {
        String baseUrl = baseUrl();

        automationClient = new RestClient(baseUrl, AUTOMATION_PATH);
        projectRunAsUserContextConfigClient = new ProjectRunAsUserContextConfigClient(automationClient);
        ruleSetClient = new RuleSetClient(automationClient);
        automationAuditClient = new AutomationAuditClient(automationClient);
        ruleComponentClient = new RuleComponentClient(automationClient);
        issueLinkTypeClient = new IssueLinkTypeClient(environmentData());
        backdoorClient = new RestClient(baseUrl, BACKDOOR_PATH);
        ruleSetBackdoorClient = new RuleSetBackdoorClient(backdoorClient);
        transitionsClient = new TransitionsClient(environmentData());

        automationBackdoorClient = new AutomationBackdoorClient(backdoorClient);

        funcTestRuleSetDaoProxyClient = new FuncTestRuleSetDaoProxyClient(backdoorClient);
        automationTestHelper = new AutomationTestHelper(ruleSetClient, transitionsClient,
                automationBackdoorClient, automationAuditClient);
        customerRequestTestHelper = new CustomerRequestTestHelper();

        automationModulesClient = new RestClient(baseUrl, AUTOMATION_MODULES_PATH);
        backdoor.websudo().disable();
    }

    public RestClient getAutomationClient()
    {
        return automationClient;
    }

    public ProjectRunAsUserContextConfigClient getProjectRunAsUserContextConfigClient()
    {
        return projectRunAsUserContextConfigClient;
    }

    /**
     * Appends ".enabled" to each key, e.g. "foo" becomes "foo.enabled", and enables it site-wide;
     * no keys means no calls.
     */
    public void enableFeature(String... keys)
    {
        for (String key : keys)
        {
            backdoor.darkFeatures().enableForSite(key + ".enabled");
        }
    }

    /**
     * Appends ".disabled" to each key and passes it to enableForSite, so for "foo" the site gets
     * the dark feature "foo.disabled" switched on.
     */
    public void disableFeature(String... keys)
    {
        for (String key : keys)
        {
            backdoor.darkFeatures().enableForSite(key + ".disabled");
        }
    }

    public RestClient getBackdoorClient()
    {
        return backdoorClient;
    }

    public RestClient getAutomationModulesClient()
    {
        return automationModulesClient;
    }

    public RuleSetClient getRuleSetClient()
    {
        return ruleSetClient;
    }

    public RuleComponentClient getRuleComponentClient()
    {
        return ruleComponentClient;
    }

    public IssueLinkTypeClient getIssueLinkTypeClient()
    {
        return issueLinkTypeClient;
    }

    public AutomationBackdoorClient getAutomationBackdoorClient()
    {
        return automationBackdoorClient;
    }

    public TransitionsClient getTransitionsClient()
    {
        return transitionsClient;
    }

    public AutomationTestHelper getTestHelper()
    {
        return automationTestHelper;
    }

    public CustomerRequestTestHelper getCustomerRequestTestHelper()
    {
        return customerRequestTestHelper;
    }

    public FuncTestRuleSetDaoProxyClient getFuncTestRuleSetDaoProxyClient()
    {
        return funcTestRuleSetDaoProxyClient;
    }

    public RuleSetBackdoorClient getRuleSetBackdoorClient()
    {
        return ruleSetBackdoorClient;
    }

    public AutomationAuditClient getAutomationAuditClient()
    {
        return automationAuditClient;
    }

    /**
     * Deterministic per project, e.g. 10000 gives "ifSucceedsWhen10000", so every call for one
     * project yields the same when id.
     */
    public String getIfWhenIdForProject(Long projectId)
    {
        return "ifSucceedsWhen" + projectId;
    }

    /**
     * Same scheme with a "thenSucceedsWhen" prefix, e.g. 10000 gives "thenSucceedsWhen10000".
     */
    public String getThenWhenIdForProject(Long projectId)
    {
        return "thenSucceedsWhen" + projectId;
    }

    /**
     * The project id string is used as given, followed by ten random letters, so two calls for one
     * project almost surely give different ids.
     */
    public String getUniqueWhenActionId(String projectId)
    {
        return  WHEN_ACTION_ID + projectId + RandomStringUtils.randomAlphabetic(10);
    }

    public String getUniqueIfActionId(String projectId)
    {
        return  IF_ACTION_ID + projectId + RandomStringUtils.randomAlphabetic(10);
    }
}

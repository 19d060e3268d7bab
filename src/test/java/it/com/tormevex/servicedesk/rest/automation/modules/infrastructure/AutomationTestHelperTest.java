/*
 * Checks how AutomationTestHelper polls the automation audit log. WireMock answers the executions
 * of rule set 7 with one execution that has no error, and the helper reads it through an
 * AutomationAuditClient. The outcome depends on how many executions were asked for.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.infrastructure;

import com.github.tomakehurst.wiremock.junit.WireMockRule;

import it.com.tormevex.servicedesk.plugins.automation.rest.client.AutomationAuditClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RestClient;

import org.junit.Rule;
import org.junit.Test;

import static com.github.tomakehurst.wiremock.client.WireMock.*;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.*;

/** Polling the audit log for a rule set's executions, against a loopback WireMock server. */
public class AutomationTestHelperTest
{
    @Rule
    public WireMockRule server = new WireMockRule(options().dynamicPort().bindAddress("127.0.0.1"));

    @Test
    public void fewerExecutionsThanAskedForTimeOutAndEnoughAreJudgedOnTheirOutcome()
    {
        String execution = "{\"executionOutcomeResponse\":{\"hasError\":false}}";
        stubFor(get(urlPathEqualTo("/jira/rest/servicedesk/automation/1/audit/ruleset/7/execution")).willReturn(okJson("[" + execution + "]")));
        RestClient restClient = new RestClient("http://127.0.0.1:" + server.port() + "/jira", "/rest/servicedesk/automation/1");
        AutomationTestHelper helper = new AutomationTestHelper(null, null, null, new AutomationAuditClient(restClient));

        // Without a count, the single error-free execution is enough to return true.
        assertTrue(helper.pollRuleExecution(7));
        try {
            // Two executions are asked for but only one exists. The helper keeps polling until its
            // 5000ms limit and then throws, so this call takes about that long.
            helper.pollRuleExecution(7, 2);
            fail("one execution of two asked for passed");
        } catch (RuntimeException e) {
            assertEquals("Polling for rule '7' timed out after 5000ms", e.getMessage());
        }
    }
}

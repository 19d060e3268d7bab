/*
 * Integration tests for the webhook "then" action. Each test creates an issue, registers a rule
 * set whose action posts to the local capture server, fires it through a manual when handler, and
 * waits up to five seconds for the captured request. The class rules restore an empty data set and
 * enable the webhook feature flag; setupClass then creates one project and starts the server, and
 * tearDownClass stops the server and deletes the project. All tests share the one server and the
 * one static queue, so each poll takes whichever request arrived first.
 */
package it.com.tormevex.servicedesk.rest.automation.webhook.rulethen;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.sun.net.httpserver.Headers;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.rest.automation.webhook.rulethen.WebhookTestHelper.WebhookTestHttpRequest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.isEmptyOrNullString;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.core.IsNull.notNullValue;
import static org.hamcrest.core.IsNull.nullValue;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

@Category(CanAffectOtherTests.class)
public class WebhookThenActionTest extends AutomationRestTest {

    private static final String SERVICE_DESK_AUTOMATION_THEN_WEBHOOK_PLUGIN_KEY = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-then-webhook-plugin";
    private static final String SERVICE_DESK_AUTOMATION_THEN_WEBHOOK_ACTION_MODULE_KEY = "servicedesk-automation-then-webhook-action";
    /**
     * The full module key is the plugin key and the action module key joined by ":". This is the
     * key setupThenTest receives to select the webhook action.
     */
    private static final String THEN_MODULE_KEY = SERVICE_DESK_AUTOMATION_THEN_WEBHOOK_PLUGIN_KEY + ":" + SERVICE_DESK_AUTOMATION_THEN_WEBHOOK_ACTION_MODULE_KEY;
    private static final String THEN_WEBHOOK_FEATURE_FLAG = "sd.automation.then.webhook";
    private static final String X_TEST_HEADER = "X-Test-Header";
    private static final String X_TEST_HEADER_VALUE = "Testing!";
    private static final String USER_AGENT_HEADER = "User-Agent";

    /**
     * The field is static so that the server handler created in setupClass and every test instance
     * use the same queue. LinkedBlockingQueue is unbounded by default, so the handler's offer
     * never drops a request.
     */
    private static final BlockingQueue<WebhookTestHttpRequest> receivedQueue = new LinkedBlockingQueue<>();

    private static ProjectResponse projectOne;
    private static WebhookTestHelper webhookTestHelper;

    /**
     * The data restore is the outer rule, so it runs before the feature flag is enabled and is
     * undone after the flag rule has finished.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new FeatureFlagRule(backdoor.getTestkit(), ImmutableSet.of(
                    FeatureFlag.featureFlag(THEN_WEBHOOK_FEATURE_FLAG)
            )));

    @BeforeClass
    public static void setupClass() throws IOException {
        // createTestProject finds the project again by name, so it uses a random 24-character name
        // and a random 8-character upper-case key.
        projectOne = createTestProject(IntegrationTestSetupGenerator.getRandomString(8).toUpperCase(), IntegrationTestSetupGenerator.getRandomString(24));
        webhookTestHelper = new WebhookTestHelper(receivedQueue);
        webhookTestHelper.startServer();
    }

    @Before
    public void setUp() throws Exception {
        // Both clients are switched to admin before every test.
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();
    }

    @AfterClass
    public static void tearDownClass() {
        webhookTestHelper.stopServer();
        backdoor.project().deleteProject(projectOne.getProjectKey());
    }

    @Test
    public void then_succeeds_webhook_fired_no_payload() throws InterruptedException {
        IssueCreateResponse testIssue = createTestIssue(projectOne.getProjectKey());
        // "[]" is an empty header list, and "false" for sendBody is what lets the test expect an
        // empty request body.
        Map<String, String> thenData = ImmutableMap.of(
            ThenDataKeys.HEADERS_KEY, "[]",
            ThenDataKeys.SEND_BODY_KEY, "false",
            ThenDataKeys.URL_KEY, webhookTestHelper.getServerUrl()
        );
        // Appending the test name to the project's base when id gives each test its own when id,
        // which is then passed to the trigger.
        String whenId = whenIdWithSuffix("then_succeeds_webhook_fired_no_payload");
        createTestRuleSet(thenData, whenId);

        Map<String, String> messageData = Collections.singletonMap(MessageDataKeys.ISSUE_KEY_KEY, testIssue.key());

        // The manual when handler from the test-utils plugin runs the rule set registered under
        // whenId. The message data names the issue the action should act on.
        getAutomationBackdoorClient().triggerWhenHandler(
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                whenId,
                messageData);

        // poll returns null if nothing arrives within 5 seconds, and the assertion below turns
        // that into a test failure.
        WebhookTestHttpRequest receivedRequest = receivedQueue.poll(5, TimeUnit.SECONDS);

        assertThat("The Webhook has fired", receivedRequest, notNullValue());
        assertThat("The body is empty", receivedRequest.getPayload(), isEmptyOrNullString());
        // The configured URL has no path, so the request arrives at "/", which is the same string
        // as the server's context path.
        assertThat("Webhook URL is indeed what was configured", receivedRequest.getUri(), is(webhookTestHelper.getServerContextPath()));
    }

    @Test
    public void then_succeeds_webhook_fired_payload() throws Exception {
        IssueCreateResponse testIssue = createTestIssue(projectOne.getProjectKey());
        Map<String, String> thenData = ImmutableMap.of(
            ThenDataKeys.HEADERS_KEY, createTestHeaders(ImmutableMap.of(X_TEST_HEADER, X_TEST_HEADER_VALUE)),
            ThenDataKeys.SEND_BODY_KEY, "true",
            ThenDataKeys.URL_KEY, webhookTestHelper.getServerUrl()
        );
        String whenId = whenIdWithSuffix("then_succeeds_webhook_fired_payload");
        createTestRuleSet(thenData, whenId);

        Map<String, String> messageData = Collections.singletonMap(MessageDataKeys.ISSUE_KEY_KEY, testIssue.key());

        getAutomationBackdoorClient().triggerWhenHandler(
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                whenId,
                messageData);

        WebhookTestHttpRequest receivedRequest = receivedQueue.poll(5, TimeUnit.SECONDS);

        assertThat("The Webhook has fired", receivedRequest, notNullValue());

        Headers headers = receivedRequest.getHeaders();
        assertThat("Webhook invoked with headers", headers, notNullValue());
        assertThat(X_TEST_HEADER + " key exist", headers.get(X_TEST_HEADER), notNullValue());
        // Headers.get returns the list of all values sent under that name, so hasItem passes if
        // any one of them matches.
        assertThat(X_TEST_HEADER + " value is correct", headers.get(X_TEST_HEADER), hasItem(is(X_TEST_HEADER_VALUE)));
        assertThat(USER_AGENT_HEADER + " header contains SD version", headers.get(USER_AGENT_HEADER), hasItem(containsString("JIRA-Service-Desk-")));

        // If the body is not valid payload JSON, this throws an AssertionError and the test fails
        // here.
        WebhookTestHelper.WebhookPayload payload = WebhookTestHelper.deserializeWebhookPayload(receivedRequest.getPayload());

        assertThat("Webhook payload was successfully deserialized", payload, allOf(
                hasProperty("issue", is(not(nullValue()))),
                hasProperty("timestamp", is(not(nullValue())))
        ));
    }

    @Test
    public void then_fails_webhook_not_fired_bad_url_protocol() throws InterruptedException {
        // An ftp URL is expected to be rejected when the rule set is created, so this test never
        // triggers a handler or polls the queue.
        Map<String, String> thenData = ImmutableMap.of(
            ThenDataKeys.HEADERS_KEY, "[]",
            ThenDataKeys.SEND_BODY_KEY, "false",
            ThenDataKeys.URL_KEY, "ftp://bad.url"
        );

        try {
            createTestRuleSet(thenData, whenIdWithSuffix("then_fails_webhook_not_fired_bad_url_protocol"));
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // cannot swallow it.
            fail("Then test was successfully created when it should have failed validation");
        } catch (RuntimeException e) {
            assertThat("The correct exception was thrown", e.getMessage(), containsString("Failed to create test rule set"));
        }
    }

    private void createTestRuleSet(Map<String, String> thenData, String whenId) {
        WebhookTestHelper.createTestRuleSet(getTestHelper(), projectOne.getProjectId(), THEN_MODULE_KEY, thenData, whenId);
    }

    private String whenIdWithSuffix(String suffix) {
        // Example: if the base id were "W1", the suffix "x" would produce "W1x".
        return getThenWhenIdForProject(projectOne.getProjectId()) + suffix;
    }

    private static ProjectResponse createTestProject(String projectKey, String projectName) {
        TestDataContext ctx = IntegrationTestSetupGenerator.baseTestSetup(projectKey, projectName);
        ctx.extendProject(projectKey)
            .withUser(UserWithRoles.adminUser());
        // The project is looked up by name, which is why setupClass generates a random name.
        return backdoor.testSetupBackdoor()
                        .setupTestData(ctx.buildData())
                        .projectByName(projectName);
    }

    private static IssueCreateResponse createTestIssue(String projectKey) {
        return backdoor.issues().createIssue(projectKey, "Test issue");
    }

    /**
     * Worked example: {A=1, B=2} becomes [{"name":"A","value":"1"},{"name":"B","value":"2"}], in
     * the map's iteration order, and an empty map becomes "[]". Keys and values are inserted
     * without escaping, so they must not contain quotes or backslashes.
     */
    private static String createTestHeaders(Map<String, String> headers) {
        return String.format(
                "[%s]",
                headers.entrySet()
                        .stream()
                        .map(e -> String.format(
                                    "{\"name\":\"%s\",\"value\":\"%s\"}",
                                    e.getKey(),
                                    e.getValue())
                        )
                        .reduce((a, e) -> a + "," + e)
                        .orElse("")
        );
    }

    /**
     * These are the configuration keys the webhook action reads from thenData.
     */
    private static class ThenDataKeys {
        static final String HEADERS_KEY = "headers";
        static final String SEND_BODY_KEY = "sendBody";
        static final String URL_KEY = "url";
    }

    private static class MessageDataKeys {
        /**
         * This is the message-data key through which the trigger passes the issue key to the rule.
         */
        static final String ISSUE_KEY_KEY = "issueKey";
    }
}

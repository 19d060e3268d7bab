/*
 * Integration tests for the automation webhook "then" action: each test sets up a rule on a shared
 * project with webhook settings, then fires a manual "when" and checks what a local HTTP server
 * received. A class rule chain restores an empty data set and enables the webhook feature flag.
 * After that, setupClass creates one project and starts an embedded HttpServer on a free port, and
 * every test uses both. The server's handler puts each incoming request on a static blocking
 * queue, which a test polls with a five-second timeout after triggering. The bad-protocol test
 * instead expects rule creation itself to be rejected.
 */
package it.com.tormevex.servicedesk.rest.automation.webhook.rulethen;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator.getRandomString;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.isEmptyOrNullString;
import static org.hamcrest.core.IsNull.notNullValue;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

/**
 * This class is for testing creating tests for Webhook Then Actions.
 */
public class WebhookThenActionTest extends AutomationRestTest
{
    private static final String SERVICE_DESK_AUTOMATION_THEN_WEBHOOK_PLUGIN_KEY =
            "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-then-webhook-plugin";
    private static final String SERVICE_DESK_AUTOMATION_THEN_WEBHOOK_ACTION_MODULE_KEY =
            "servicedesk-automation-then-webhook-action";
    /**
     * Plugin key and module key joined by a colon form the complete module key that setupThenTest
     * uses to pick the webhook action.
     */
    private static final String THEN_MODULE_KEY =
            SERVICE_DESK_AUTOMATION_THEN_WEBHOOK_PLUGIN_KEY + ":" + SERVICE_DESK_AUTOMATION_THEN_WEBHOOK_ACTION_MODULE_KEY;
    /**
     * Turned on for the whole class by the feature flag rule in classRule.
     */
    private static final String THEN_WEBHOOK_FEATURE_FLAG = "sd.automation.then.webhook";

    /**
     * Custom header the payload test configures on the action; it must then arrive at the server
     * with exactly X_TEST_HEADER_VALUE.
     */
    private static final String X_TEST_HEADER = "X-Test-Header";
    private static final String X_TEST_HEADER_VALUE = "Testing!";
    /**
     * Header whose values must include one containing "JIRA-Service-Desk-".
     */
    private static final String USER_AGENT_HEADER = "User-Agent";


    /**
     * Written by the HTTP server's handler thread and read by the test thread. A
     * LinkedBlockingQueue lets poll wait with a timeout, and since it is unbounded, offer never
     * drops a request.
     */
    private static final BlockingQueue<WebhookTestHttpRequest> receivedQueue = new LinkedBlockingQueue<>();
    /**
     * The handler is bound at "/" and the configured URL has no path, so the received request URI
     * is expected to be exactly "/".
     */
    private static final String TEST_SERVER_CONTEXT_PATH = "/";

    private static ProjectResponse projectOne;
    private static HttpServer testServer;

    /**
     * RuleChain runs the outer rule first, so the data restore happens before the flag is set, and
     * both happen before setupClass creates the project.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(THEN_WEBHOOK_FEATURE_FLAG)));


    @BeforeClass
    public static void setupClass() throws IOException
    {
        // Random key of 8 upper-cased characters and a 24-character name give each run its own
        // project.
        projectOne = createTestProject(getRandomString(8).toUpperCase(),
                getRandomString(24));
        // The port is bound when the server is created; start is needed before it serves requests
        // to the webhook.
        testServer = createTestHttpServer();
        testServer.start();
    }

    @AfterClass
    public static void tearDownClass()
    {
        // A delay of 0 stops the server at once without waiting for open exchanges to finish.
        testServer.stop(0);
        backdoor.project().deleteProject(projectOne.getProjectKey());
    }

    @Test
    public void then_succeeds_webhook_fired_no_payload() throws InterruptedException
    {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();
        final IssueCreateResponse testIssue = createTestIssue(projectOne.getProjectKey());

        final ProjectContextRequest projectContext = this.getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        final RunAsUserContextConfigRequest userContext = this.getTestHelper().getRunAsSpecificUserContextRequest("admin");
        Map<String, String> thenData = Maps.newHashMap();
        // An empty JSON array means no custom headers, the same format createTestHeaders builds.
        thenData.put(ThenDataKeys.HEADERS_KEY, "[]");
        thenData.put(ThenDataKeys.SEND_BODY_KEY, "false");
        thenData.put(ThenDataKeys.URL_KEY, getTestServerUrl());

        // Appending the test name keeps each test's when id distinct within the one shared
        // project.
        String whenId = getThenWhenIdForProject(projectOne.getProjectId()) + "then_succeeds_webhook_fired_no_payload";
        getTestHelper().setupThenTest("Webhook Then action test",
                projectContext, userContext, THEN_MODULE_KEY, thenData, whenId);

        Map<String, Object> messageData = Maps.newHashMap();
        messageData.put(MessageDataKeys.ISSUE_KEY_KEY, testIssue.key());
        // Fires the test-utils manual "when" with the issue key as message data; the configured
        // rule then runs the webhook action against the test server.
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                whenId, messageData);

        // poll returns null after five seconds with nothing received, and the notNull assert then
        // reports that the webhook did not fire.
        WebhookTestHttpRequest receivedRequest = receivedQueue.poll(5, TimeUnit.SECONDS);
        assertThat("The Webhook has fired", receivedRequest, notNullValue());
        // With sendBody "false", the handler reads the body into an empty string.
        assertThat("The body is empty", receivedRequest.getPayload(), isEmptyOrNullString());
        assertThat("Webhook URL is indeed what was configured", receivedRequest.getUri(), is(TEST_SERVER_CONTEXT_PATH));
    }

    @Test
    public void then_succeeds_webhook_fired_payload() throws Exception
    {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();
        final IssueCreateResponse testIssue = createTestIssue(projectOne.getProjectKey());

        final ProjectContextRequest projectContext = this.getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        final RunAsUserContextConfigRequest userContext = this.getTestHelper().getRunAsSpecificUserContextRequest("admin");
        Map<String, String> thenData = Maps.newHashMap();
        // For this single entry the result is [{"name":"X-Test-Header","value":"Testing!"}].
        thenData.put(ThenDataKeys.HEADERS_KEY, createTestHeaders(ImmutableMap.of(X_TEST_HEADER, X_TEST_HEADER_VALUE)));
        thenData.put(ThenDataKeys.SEND_BODY_KEY, "true");
        thenData.put(ThenDataKeys.URL_KEY, getTestServerUrl());

        String whenId = getThenWhenIdForProject(projectOne.getProjectId()) + "then_succeeds_webhook_fired_payload";
        getTestHelper().setupThenTest("Webhook Then action test",
                projectContext, userContext, THEN_MODULE_KEY, thenData, whenId);

        Map<String, Object> messageData = Maps.newHashMap();
        messageData.put(MessageDataKeys.ISSUE_KEY_KEY, testIssue.key());
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                whenId, messageData);

        WebhookTestHttpRequest receivedRequest = receivedQueue.poll(5, TimeUnit.SECONDS);
        assertThat("The Webhook has fired", receivedRequest, notNullValue());

        // Headers maps each name to a list of values, so the checks below use hasItem rather than
        // plain equality.
        Headers headers = receivedRequest.getHeaders();
        assertThat("Webhook invoked with headers", headers, notNullValue());
        assertThat("X-Test-Header key exist", headers.get(X_TEST_HEADER), notNullValue());
        assertThat("X-Test-Header value is correct", headers.get(X_TEST_HEADER), hasItem(is(X_TEST_HEADER_VALUE)));
        assertThat("User-Agent header contains SD version", headers.get(USER_AGENT_HEADER), hasItem(containsString("JIRA-Service-Desk-")));

        try
        {
            // Mapping into WebhookPayload is the check itself, and the result is discarded. A
            // default ObjectMapper rejects unknown properties with a JsonMappingException, which
            // becomes the fail below. Malformed JSON raises a different exception that escapes the
            // test and fails it as well.
            ObjectMapper mapper = new ObjectMapper();
            mapper.readValue(receivedRequest.getPayload(), WebhookPayload.class);
        }
        catch (JsonMappingException e)
        {
            fail("Webhook payload cannot be JSON de-serialized to " + WebhookPayload.class.getSimpleName() + " class : " + e.getMessage());
        }

    }


    @Test
    public void then_fails_webhook_not_fired_bad_url_protocol()
            throws InterruptedException
    {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        final ProjectContextRequest projectContext = this.getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        final RunAsUserContextConfigRequest userContext = this.getTestHelper().getRunAsSpecificUserContextRequest("admin");
        Map<String, String> thenData = Maps.newHashMap();
        thenData.put(ThenDataKeys.HEADERS_KEY, "[]");
        thenData.put(ThenDataKeys.SEND_BODY_KEY, "false");
        // A non-HTTP protocol is expected to fail validation when the rule is saved, so
        // setupThenTest should throw.
        thenData.put(ThenDataKeys.URL_KEY, "ftp://bad.url");

        String whenId = getThenWhenIdForProject(projectOne.getProjectId()) + "then_fails_webhook_not_fired_bad_url_protocol";
        try
        {
            getTestHelper().setupThenTest("Webhook Then action test",
                    projectContext, userContext, THEN_MODULE_KEY, thenData, whenId);
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // does not swallow it.
            fail("Then test was successfully created when it should have failed validation");
        }
        catch (RuntimeException e)
        {
            // The exception text must contain "Failed to create test rule set".
            assertThat("The correct exception was thrown", e.getMessage(), containsString("Failed to create test rule set"));
        }
    }


    /**
     * Keys of the thenData map passed as the webhook action's configuration.
     */
    private static class ThenDataKeys
    {
        static final String HEADERS_KEY = "headers";
        static final String SEND_BODY_KEY = "sendBody";
        static final String URL_KEY = "url";
    }

    private static class MessageDataKeys
    {
        /**
         * Key in the trigger's message data naming the issue the rule runs against.
         */
        static final String ISSUE_KEY_KEY = "issueKey";
    }

    /**
     * Builds the base setup for the key and name, adds an admin user with roles to that project,
     * saves it all through the backdoor, and looks the project up by its name.
     */
    private static ProjectResponse createTestProject(String projectKey, String projectName)
    {
        TestDataContext ctx = IntegrationTestSetupGenerator.baseTestSetup(projectKey, projectName);
        ctx.extendProject(projectKey).withUser(UserWithRoles.adminUser());

        return backdoor.testSetupBackdoor().setupTestData(ctx.buildData()).projectByName(projectName);
    }

    private static HttpServer createTestHttpServer() throws IOException
    {
        // Port 0 lets the operating system pick a free port. A backlog of 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.setExecutor(null); // Telling the server to use the default executor
        server.createContext(TEST_SERVER_CONTEXT_PATH, exchange -> {
            String uri = exchange.getRequestURI().toString();
            Headers headers = exchange.getRequestHeaders();
            // The whole body is read before responding, so an empty body gives "" rather than
            // null.
            String json = IOUtils.toString(exchange.getRequestBody());

            receivedQueue.offer(new WebhookTestHttpRequest(uri, headers, json));

            String response = "This is the response";

            // The fixed length is given in characters, which matches the byte count only because
            // the response text is plain ASCII.
            exchange.sendResponseHeaders(200, response.length());
            IOUtils.write(response, exchange.getResponseBody());
            // Closing the response body stream finishes the exchange.
            exchange.getResponseBody().close();
        });
        return server;
    }

    private static String getTestServerUrl()
    {
        // Uses the port chosen when the server was bound, with no path, so requests land on the
        // "/" context.
        return "http://localhost:" + testServer.getAddress().getPort();
    }

    private static IssueCreateResponse createTestIssue(String projectKey)
    {
        // Creates an issue with summary "Test issue" whose key is then passed to the triggered
        // rule.
        return backdoor.issues().createIssue(projectKey, "Test issue");
    }

    private static String createTestHeaders(Map<String, String> headers)
    {
        // Each entry becomes a {"name","value"} object, and the objects are joined with commas.
        // For example {A=b, C=d} gives [{"name":"A","value":"b"},{"name":"C","value":"d"}], and an
        // empty map gives "[]".
        return String.format("[%s]", headers.entrySet().stream()
                .map(e -> String.format("{\"name\":\"%s\",\"value\":\"%s\"}", e.getKey(), e.getValue()))
                .reduce((a, e) -> a + "," + e).orElse(""));
    }

    /**
     * Snapshot of one received request, built on the server thread and handed to the test through
     * receivedQueue.
     */
    private static class WebhookTestHttpRequest
    {
        private final String uri;
        private final Headers headers;
        private final String payload;

        private WebhookTestHttpRequest(String uri, Headers headers, String payload)
        {
            this.uri = uri;
            this.headers = headers;
            this.payload = payload;
        }

        public String getUri()
        {
            return uri;
        }

        public Headers getHeaders()
        {
            return headers;
        }

        public String getPayload()
        {
            return payload;
        }
    }

    private static class WebhookPayload
    {
        private final WebhookIssuePayload issue;
        private final Long timestamp;

        public WebhookPayload(@JsonProperty("issue") WebhookIssuePayload issue, @JsonProperty("timestamp") Long timestamp)
        {
            this.issue = issue;
            this.timestamp = timestamp;
        }

        public WebhookIssuePayload getIssue()
        {
            return issue;
        }

        public Long getTimestamp()
        {
            return timestamp;
        }

        /**
         * Issue part of the payload. Only id, self, key and fields are accepted, fields takes any
         * nested content, and a numeric id must fit in an Integer.
         */
        private static class WebhookIssuePayload
        {
            private final Integer id;
            private final String self;
            private final String key;
            private final Map<String, Object> fields;

            public WebhookIssuePayload(@JsonProperty("id") Integer id,
                                       @JsonProperty("self") String self,
                                       @JsonProperty("key") String key,
                                       @JsonProperty("fields") Map<String, Object> fields)
            {
                this.id = id;
                this.self = self;
                this.key = key;
                this.fields = fields;
            }

            public Integer getId()
            {
                return id;
            }

            public String getSelf()
            {
                return self;
            }

            public String getKey()
            {
                return key;
            }

            public Map<String, Object> getFields()
            {
                // Returns a read-only view of the mapped fields.
                return Collections.unmodifiableMap(fields);
            }
        }
    }

}

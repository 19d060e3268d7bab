/*
 * Runs a local HTTP endpoint that records every request it receives (URI, headers and body) into a
 * queue supplied by the caller, and answers each one with 200. Tests use it to observe the
 * outgoing webhook call. Callers construct it, call startServer before triggering anything, and
 * call stopServer afterwards. getServerUrl reads the port that was actually bound. The static
 * helpers register a rule set through AutomationTestHelper and use Jackson to turn a captured JSON
 * body into nested payload objects.
 */
package it.com.tormevex.servicedesk.rest.automation.webhook.rulethen;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationTestHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

public class WebhookTestHelper {

    private HttpServer server;
    private static final String CONTEXT_PATH = "/";

    public WebhookTestHelper(BlockingQueue<WebhookTestHttpRequest> receivedQueue) throws IOException {
        // Port 0 lets the operating system pick a free ephemeral port, and backlog 0 selects the
        // system default. The real port is only known after binding, which is why getServerUrl
        // reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        // A null executor selects the built-in default, so exchanges are handled one at a time on
        // the thread created by start().
        server.setExecutor(null);
        // The "/" context matches every path, so the request is captured whatever path the webhook
        // URL has. The raw URI is kept so tests can assert on it.
        server.createContext(CONTEXT_PATH, exchange -> {
            String uri = exchange.getRequestURI().toString();
            Headers headers = exchange.getRequestHeaders();
            String json = IOUtils.toString(exchange.getRequestBody());

            // offer never blocks. On a bounded queue that is full, the request would be dropped
            // without an error, so callers should pass an unbounded queue.
            receivedQueue.offer(new WebhookTestHttpRequest(uri, headers, json));

            String response = "This is the response";
            // Passing the character count as the content length is correct only because the reply
            // is plain ASCII, where one character is one byte.
            exchange.sendResponseHeaders(200, response.length());
            IOUtils.write(response, exchange.getResponseBody());
            // Closing the response body stream completes the exchange.
            exchange.getResponseBody().close();
        });
    }

    public void startServer() {
        server.start();
    }

    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges that are still in
        // progress.
        server.stop(0);
    }

    public String getServerUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public String getServerContextPath() {
        return CONTEXT_PATH;
    }

    /**
     * The rule runs as the user "admin" inside the given project's context, under a fixed rule
     * name. thenData is handed unchanged to setupThenTest as the action's configuration.
     */
    public static void createTestRuleSet(AutomationTestHelper testHelper, Long projectId, String thenModuleKey, Map<String, String> thenData, String whenId) {
        ProjectContextRequest projectContext = testHelper.getProjectContextRequest(projectId);
        RunAsUserContextConfigRequest userContext = testHelper.getRunAsSpecificUserContextRequest("admin");
        testHelper.setupThenTest(
                "Webhook Then action test",
                projectContext,
                userContext,
                thenModuleKey,
                thenData,
                whenId
        );
    }

    /**
     * IOException is rethrown as an AssertionError that includes the raw payload, so malformed
     * JSON fails the calling test with the body visible.
     */
    public static WebhookPayload deserializeWebhookPayload(String payload) {
        try {
            return new ObjectMapper().readValue(payload, WebhookPayload.class);
        } catch (IOException e) {
            throw new AssertionError("Could not deserialize payload: " + payload, e);
        }
    }

    public static class WebhookTestHttpRequest {

        private final String uri;
        private final Headers headers;
        private final String payload;

        private WebhookTestHttpRequest(String uri, Headers headers, String payload) {
            this.uri = uri;
            this.headers = headers;
            this.payload = payload;
        }

        public String getUri() {
            return uri;
        }

        public Headers getHeaders() {
            return headers;
        }

        public String getPayload() {
            return payload;
        }
    }

    public static class WebhookPayload {

        private final WebhookIssuePayload issue;
        private final WebhookUserPayload user;
        private final Long timestamp;
        private final WebhookActionPayload action;

        public WebhookPayload(
                @JsonProperty("issue") WebhookIssuePayload issue,
                @JsonProperty("user") WebhookUserPayload user,
                @JsonProperty("timestamp") Long timestamp,
                @JsonProperty("action") WebhookActionPayload action
        ) {

            this.issue = issue;
            this.user = user;
            this.timestamp = timestamp;
            this.action = action;
        }

        public WebhookIssuePayload getIssue() {
            return issue;
        }

        public WebhookUserPayload getUser() {
            return user;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public WebhookActionPayload getAction() {
            return action;
        }

        public static class WebhookIssuePayload {

            private final Integer id;
            private final String self;
            private final String key;
            private final Map<String, Object> fields;

            public WebhookIssuePayload(
                    @JsonProperty("id") Integer id,
                    @JsonProperty("self") String self,
                    @JsonProperty("key") String key,
                    @JsonProperty("fields") Map<String, Object> fields) {
                this.id = id;
                this.self = self;
                this.key = key;
                this.fields = fields;
            }

            public Integer getId() {
                return id;
            }

            public String getSelf() {
                return self;
            }

            public String getKey() {
                return key;
            }

            public Map<String, Object> getFields() {
                // If "fields" was absent from the JSON, the stored map is null and
                // Collections.unmodifiableMap throws NullPointerException.
                return Collections.unmodifiableMap(fields);
            }
        }

        /**
         * Only "name" is bound and any other user properties are skipped. Jackson can still call
         * the private constructor.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class WebhookUserPayload {

            private final String name;

            private WebhookUserPayload(@JsonProperty("name") String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }
        }

        public static class WebhookActionPayload {

            private final Map<String, String> configuration;

            public WebhookActionPayload(@JsonProperty("configuration") Map<String, String> configuration) {
                this.configuration = configuration;
            }

            public Map<String, String> getConfiguration() {
                // As with issue fields, a missing "configuration" leaves null here, which makes
                // this call throw.
                return Collections.unmodifiableMap(configuration);
            }
        }
    }
}

// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.jira.rest.client.api.IssueRestClient;
import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.api.Promise;
import com.atlassian.jira.rest.client.api.SearchRestClient;
import com.atlassian.jira.rest.client.api.domain.BasicIssue;
import com.atlassian.jira.rest.client.api.domain.Comment;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.SearchResult;
import com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import com.atlassian.jira.rest.client.api.domain.input.TransitionInput;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/** Each call runs on a background thread; JSON goes over Jersey and is read by Jackson. */
class AsynchronousJiraRestClient implements JiraRestClient, IssueRestClient, SearchRestClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Client client = Client.create();
    private final URI api;

    AsynchronousJiraRestClient(URI serverUri, String username, String password) {
        this.api = URI.create(serverUri.toString().replaceAll("/+$", "") + "/rest/api/2/");
        client.addFilter(new HTTPBasicAuthFilter(username, password));
    }

    @Override
    public IssueRestClient getIssueClient() {
        return this;
    }

    @Override
    public SearchRestClient getSearchClient() {
        return this;
    }

    @Override
    public void close() {
        executor.shutdown();
        client.destroy();
    }

    private <T> Promise<T> async(Supplier<T> call) {
        Promise<T> promise = new Promise<>();
        executor.execute(() -> {
            try {
                promise.complete(call.get());
            } catch (RuntimeException e) {
                promise.completeExceptionally(e);
            }
        });
        return promise;
    }

    /** Sends a JSON request and reads the JSON answer as a map (empty when there is none). */
    private Map<String, Object> send(String method, URI uri, Object body) {
        try {
            WebResource.Builder request = client.resource(uri).type("application/json").accept("application/json");
            ClientResponse response = body == null ? request.method(method, ClientResponse.class)
                    : request.method(method, ClientResponse.class, MAPPER.writeValueAsString(body));
            String text = response.getStatus() != 204 && response.hasEntity() ? response.getEntity(String.class) : "";
            if (response.getStatus() >= 300) {
                // Any status of 300 or more fails the call with an IllegalStateException carrying
                // the method, address, status and body. The library's client raises its
                // RestClientException instead.
                throw new IllegalStateException(method + " " + uri + " failed: HTTP " + response.getStatus() + " " + text);
            }
            return text.trim().isEmpty() ? Collections.emptyMap() : asMap(MAPPER.readValue(text, Map.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    private static Issue issue(Map<String, Object> json) {
        Object fields = json.get("fields");
        return new Issue(URI.create((String) json.get("self")), (String) json.get("key"),
                Long.valueOf((String) json.get("id")), fields == null ? Collections.emptyMap() : asMap(fields));
    }

    @Override
    public Promise<BasicIssue> createIssue(IssueInput issue) {
        return async(() -> {
            Map<String, Object> json = send("POST", api.resolve("issue"), Collections.singletonMap("fields", issue.getFields()));
            return new BasicIssue(URI.create((String) json.get("self")), (String) json.get("key"), Long.valueOf((String) json.get("id")));
        });
    }

    @Override
    public Promise<Void> updateIssue(String issueKey, IssueInput issue) {
        return async(() -> {
            send("PUT", api.resolve("issue/" + issueKey), Collections.singletonMap("fields", issue.getFields()));
            return null;
        });
    }

    @Override
    public Promise<Void> addComment(URI commentsUri, Comment comment) {
        return async(() -> {
            send("POST", commentsUri, Collections.singletonMap("body", comment.getBody()));
            return null;
        });
    }

    @Override
    public Promise<Void> transition(Issue issue, TransitionInput transition) {
        return async(() -> {
            send("POST", URI.create(issue.getSelf() + "/transitions"), Collections.singletonMap("transition",
                    Collections.singletonMap("id", String.valueOf(transition.getId()))));
            return null;
        });
    }

    @Override
    public Promise<SearchResult> searchJql(String jql) {
        return async(() -> {
            URI uri = client.resource(api.resolve("search")).queryParam("jql", jql).getURI();
            List<Issue> issues = new ArrayList<>();
            Object found = send("GET", uri, null).get("issues");
            if (found != null) {
                for (Object each : (List<?>) found) {
                    issues.add(issue(asMap(each)));
                }
            }
            // Only the issues are kept. The library's search result also carries the start index,
            // the page size and the total count from the answer.
            return new SearchResult(issues);
        });
    }
}

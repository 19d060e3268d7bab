// Product test framework (own code): client rendering wiki markup to HTML, for agents and for customers (links opening in a new tab on request).
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import io.atlassian.fugue.Option;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import javax.ws.rs.core.MediaType;

public class TextRendererClient extends RestClient {
    private static final MediaType JSON = MediaType.APPLICATION_JSON_TYPE;
    private static final String AGENT = "wiki";
    private static final String CUSTOMER = "customer/wiki";

    public TextRendererClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/render");
    }

    private static Map<String, Object> markup(String text, Option<Boolean> linksInNewTab) {
        Map<String, Object> request = new HashMap<>();
        request.put("wikiMarkup", text);
        if (linksInNewTab.isDefined()) {
            request.put("targetBlank", linksInNewTab.get());
        }
        return request;
    }

    private ClientResponse render(WebResource resource, String text, Option<Boolean> linksInNewTab) {
        return resource.accept(JSON).type(JSON).post(ClientResponse.class, markup(text, linksInNewTab));
    }

    private String html(String path, String text, Option<Boolean> linksInNewTab) {
        return ok(path, postJSON(path, markup(text, linksInNewTab), Rendered.class)).html;
    }

    public String wikiRendering(String text) {
        return wikiRendering(text, Option.none());
    }

    public String wikiRendering(String text, Option<Boolean> linksInNewTab) {
        return html(AGENT, text, linksInNewTab);
    }

    public ErrorCollectionResponse wikiRenderingWithError(String text, int expectedStatus) {
        return expectError(AGENT, render(resource(AGENT), text, Option.none()), expectedStatus, ErrorCollectionResponse.class);
    }

    /** The answer itself, not following a redirect (a customer is sent to the portal). */
    public ClientResponse wikiRenderingWithRedirect(String text) {
        return render(noRedirectResource(AGENT), text, Option.none());
    }

    public String customerWikiRendering(String text) {
        return customerWikiRendering(text, Option.none());
    }

    public String customerWikiRendering(String text, Option<Boolean> linksInNewTab) {
        return html(CUSTOMER, text, linksInNewTab);
    }

    public ErrorCollectionResponse customerWikiRenderingWithError(String text, int expectedStatus) {
        return expectError(CUSTOMER, render(resource(CUSTOMER), text, Option.none()), expectedStatus, ErrorCollectionResponse.class);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Rendered {
        @JsonProperty public String html;
    }
}

// Product test framework (own code): the agent and customer wiki-markup renderers, answering HTML.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Option;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * Both renderers take the same JSON body, built by body. The WIKI and CUSTOMER_WIKI paths choose
 * between the agent and the customer renderer.
 */
public class TextRendererClient extends RestClient {
    private static final String WIKI = "/wiki";
    private static final String CUSTOMER_WIKI = "/customer/wiki";

    public TextRendererClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk/text-renderer");
    }

    /** The HTML of the markup; openLinksInNewWindow none leaves the server's default. */
    public String wikiRendering(String markup, Option<Boolean> openLinksInNewWindow) {
        // The answer is read as a plain String, not parsed into a model.
        return postJSONOKResult(WIKI, body(markup, openLinksInNewWindow), String.class);
    }

    /**
     * Sends the same body as wikiRendering, but to the customer renderer path.
     */
    public String customerWikiRendering(String markup, Option<Boolean> openLinksInNewWindow) {
        return postJSONOKResult(CUSTOMER_WIKI, body(markup, openLinksInNewWindow), String.class);
    }

    /**
     * Passes none, so the flag key is left out of the body.
     */
    public String wikiRendering(String markup) {
        return wikiRendering(markup, Option.none());
    }

    public String customerWikiRendering(String markup) {
        return customerWikiRendering(markup, Option.none());
    }

    /**
     * Sends the markup without the flag and reads the answer as an error collection for the status
     * the caller expects.
     */
    public ErrorCollectionResponse wikiRenderingWithError(String markup, int expectedStatus) {
        return postJSONErrorResult(WIKI, body(markup, Option.none()), expectedStatus, ErrorCollectionResponse.class);
    }

    /**
     * The customer counterpart of wikiRenderingWithError, using the same body rules.
     */
    public ErrorCollectionResponse customerWikiRenderingWithError(String markup, int expectedStatus) {
        return postJSONErrorResult(CUSTOMER_WIKI, body(markup, Option.none()), expectedStatus, ErrorCollectionResponse.class);
    }

    /** The raw answer of the agent renderer, redirects not followed. */
    public ClientResponse wikiRenderingWithRedirect(String markup) {
        // The request is built by hand with the same body as the other calls, and the response is
        // handed back unread, so closing it is up to the caller.
        return noRedirectResource(WIKI).type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, getJsonValue(body(markup, Option.none())));
    }

    /**
     * A mutable HashMap is needed because the second key is added only on some inputs.
     */
    private static Map<String, Object> body(String markup, Option<Boolean> openLinksInNewWindow) {
        Map<String, Object> body = new HashMap<>();
        body.put("wikiMarkup", markup);
        // foreach runs only for some. So some(false) still writes "openLinksInNewWindow": false,
        // while none leaves the key out. For example, body("*b*", some(true)) gives
        // {"wikiMarkup":"*b*","openLinksInNewWindow":true}.
        openLinksInNewWindow.foreach(open -> body.put("openLinksInNewWindow", open));
        return body;
    }
}

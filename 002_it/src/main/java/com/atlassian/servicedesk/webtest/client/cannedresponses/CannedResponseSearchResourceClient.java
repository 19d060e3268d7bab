// Product test framework (own code): client of the canned-response search of a project.
package com.atlassian.servicedesk.webtest.client.cannedresponses;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseSearchRestResponse;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import io.atlassian.fugue.Option;

import javax.ws.rs.core.MediaType;

/**
 * All three search forms build their query through request, so they send identical parameters.
 * They differ only in the resource builder used and in how the response is read.
 */
public class CannedResponseSearchResourceClient extends RestClient {
    public CannedResponseSearchResourceClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/cannedresponses/1");
    }

    /**
     * Project "SD" gives "SD/search".
     */
    private static String searchUrl(String projectKey) {
        return projectKey + "/search";
    }

    /**
     * Each argument that is none is left out of the query.
     */
    public CannedResponseSearchRestResponse search(String projectKey, Option<Integer> limit, Option<Integer> offset, Option<String> query,
                                                   Option<Boolean> includeDisabled, Option<Integer> issueId, Option<Boolean> includeUsage,
                                                   Option<Boolean> onlyUsedByMe, Option<Boolean> renderWiki, Option<String> order) {
        // Hands the raw response to expectError with 200 as the expected status, so a success body
        // is read the same way as the error forms. searchUrl is computed once for the request and
        // once for the url given to expectError.
        return expectError(searchUrl(projectKey), request(resource(searchUrl(projectKey)), limit, offset, query, includeDisabled, issueId, includeUsage, onlyUsedByMe, renderWiki, order),
                200, CannedResponseSearchRestResponse.class);
    }

    public ErrorCollectionResponse searchExpectingError(String projectKey, Option<Integer> limit, Option<Integer> offset, Option<String> query,
                                                        Option<Boolean> includeDisabled, Option<Integer> issueId, Option<Boolean> includeUsage,
                                                        Option<Boolean> onlyUsedByMe, Option<Boolean> renderWiki, Option<String> order, int expectedStatus) {
        // Sends the same request as search, but the caller's expectedStatus replaces 200 and the
        // body is parsed as an error collection.
        return expectError(searchUrl(projectKey), request(resource(searchUrl(projectKey)), limit, offset, query, includeDisabled, issueId, includeUsage, onlyUsedByMe, renderWiki, order),
                expectedStatus, ErrorCollectionResponse.class);
    }

    public ClientResponse searchExpectingErrorClientResponse(String projectKey, Option<Integer> limit, Option<Integer> offset, Option<String> query,
                                                             Option<Boolean> includeDisabled, Option<Integer> issueId, Option<Boolean> includeUsage,
                                                             Option<Boolean> onlyUsedByMe, Option<Boolean> renderWiki, Option<String> order) {
        // Built on noRedirectResource and returned unread, for tests that inspect the status or
        // headers themselves.
        return request(noRedirectResource(searchUrl(projectKey)), limit, offset, query, includeDisabled, issueId, includeUsage, onlyUsedByMe, renderWiki, order);
    }

    /**
     * Parameters are appended in a fixed order, from limit to order, and each none is skipped.
     * With only limit some(10) and query some("foo"), the query string is limit=10&query=foo.
     */
    private static ClientResponse request(WebResource resource, Option<Integer> limit, Option<Integer> offset, Option<String> query,
                                          Option<Boolean> includeDisabled, Option<Integer> issueId, Option<Boolean> includeUsage,
                                          Option<Boolean> onlyUsedByMe, Option<Boolean> renderWiki, Option<String> order) {
        resource = param(resource, "limit", limit);
        resource = param(resource, "offset", offset);
        resource = param(resource, "query", query);
        resource = param(resource, "includeDisabled", includeDisabled);
        resource = param(resource, "issueId", issueId);
        resource = param(resource, "includeUsage", includeUsage);
        resource = param(resource, "onlyUsedByMe", onlyUsedByMe);
        resource = param(resource, "renderWiki", renderWiki);
        resource = param(resource, "order", order);
        // The GET is sent only here, accepting JSON. The steps before it only build the URI.
        return resource.accept(MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);
    }

    /**
     * queryParam returns a new WebResource and leaves the given one unchanged, which is why
     * request reassigns the result of each call. String.valueOf turns some(true) into "true" and
     * some(5) into "5".
     */
    private static WebResource param(WebResource resource, String name, Option<?> value) {
        return value.isDefined() ? resource.queryParam(name, String.valueOf(value.get())) : resource;
    }
}

// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

/** JQL search: rest/api/2/search. */
public class SearchClient extends RestApiClient<SearchClient> {
    public SearchClient(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource search() {
        return createResource().path("search");
    }

    public SearchResult postSearch(SearchRequest request) {
        return json(search()).post(SearchResult.class, request);
    }

    public Response<SearchResult> postSearchResponse(SearchRequest request) {
        return toResponse(json(search()).post(ClientResponse.class, request), SearchResult.class);
    }

    /**
     * Sends only jql; the request's validateQuery is dropped here, which the library's client
     * passes as a query parameter.
     */
    public Response<SearchResult> getSearchResponse(SearchRequest request) {
        return toResponse(json(search().queryParam("jql", request.jql())).get(ClientResponse.class), SearchResult.class);
    }
}

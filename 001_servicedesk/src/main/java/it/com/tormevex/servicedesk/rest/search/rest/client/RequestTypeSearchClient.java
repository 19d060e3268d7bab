/*
 * Narrows the return type of the inherited RestClient user setters to RequestTypeSearchClient so
 * calls can chain on this type. Each override calls the superclass method and returns this same
 * instance.
 */
package it.com.tormevex.servicedesk.rest.search.rest.client;

import com.atlassian.servicedesk.webtest.fixtures.RestClient;

import io.atlassian.fugue.Option;

public class RequestTypeSearchClient extends RestClient {

    public RequestTypeSearchClient(String baseUrl, String restPath) {
        super(baseUrl, restPath);
    }

    @Override
    public RequestTypeSearchClient asAdmin() {
        super.asAdmin();
        return this;
    }

    @Override
    public RequestTypeSearchClient as(String username, Option<String> password) {
        super.as(username, password);
        return this;
    }

    @Override
    public RequestTypeSearchClient asAnonymous() {
        super.asAnonymous();
        return this;
    }
}

/*
 * Typed REST client for the request-type search resource in integration tests. Each user-switching
 * override calls the inherited method and then returns this, so calls like asAdmin() can be
 * chained straight into the search methods of this class without a cast.
 */
package it.com.tormevex.servicedesk.rest.search.rest.client;

import com.atlassian.fugue.Option;
import it.com.tormevex.servicedesk.backdoor.RestClient;

public class RequestTypeSearchClient extends RestClient {
    public RequestTypeSearchClient(String baseUrl, String restPath) {
        super(baseUrl, restPath);
    }

    /**
     * Narrows the return type from RestClient to this class. It works because the superclass
     * method changes state on the same instance.
     */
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

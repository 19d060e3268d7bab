/*
 * Builds the relative URL string for the request-type search resource. newBuilder() gives an empty
 * builder, the setters record optional parameters, and build() turns whatever was set into query
 * parameters on the fixed path "search/request-type". For example, query("vpn") and resultLimit(5)
 * produce "search/request-type?query=vpn&resultLimit=5".
 */
package it.com.tormevex.servicedesk.rest.search.rest.client;

import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;

/**
 * Building the correct URL for RequestTypeSearch resource.
 */
public class RequestTypeSearchUrlBuilder {
    private String searchQuery;
    /**
     * Boxed so that null can mean "never set", which keeps resultLimit out of the URL entirely.
     */
    private Integer resultLimit;

    private RequestTypeSearchUrlBuilder() {
    }

    public static RequestTypeSearchUrlBuilder newBuilder() {
        return new RequestTypeSearchUrlBuilder();
    }

    public RequestTypeSearchUrlBuilder query(String searchQuery) {
        this.searchQuery = searchQuery;
        return this;
    }

    public RequestTypeSearchUrlBuilder resultLimit(int resultLimit) {
        this.resultLimit = resultLimit;
        return this;
    }

    public String build() {
        try {
            URIBuilder uriBuilder = new URIBuilder("search/request-type");
            // A null, empty or whitespace-only query adds no parameter, so the resource is called
            // without one.
            if (StringUtils.isNotBlank(searchQuery)) {
                uriBuilder.addParameter("query", searchQuery);
            }
            if (resultLimit != null) {
                uriBuilder.addParameter("resultLimit", resultLimit.toString());
            }
            // URIBuilder encodes the parameter values here.
            return uriBuilder.build().toString();
        } catch (URISyntaxException ex) {
            // The checked exception is wrapped so callers of build() need no throws clause.
            throw new RuntimeException(ex);
        }
    }
}

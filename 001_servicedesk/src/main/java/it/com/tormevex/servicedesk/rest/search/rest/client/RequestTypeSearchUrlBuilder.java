/*
 * Fluent builder, started by newBuilder(), for the relative request-type search URL. build()
 * always uses the path search/request-type and adds only the parameters that were set. For
 * example, query("vpn").resultLimit(5) gives "search/request-type?query=vpn&resultLimit=5".
 */
package it.com.tormevex.servicedesk.rest.search.rest.client;

import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;

public class RequestTypeSearchUrlBuilder {

    private String searchQuery;
    /**
     * Boxed so that null can mean the limit was never set.
     */
    private Integer resultLimit;

    private RequestTypeSearchUrlBuilder() { }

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
        try
        {
            URIBuilder uriBuilder = new URIBuilder("search/request-type");
            // A null, empty or whitespace-only query leaves out the query parameter entirely.
            if (StringUtils.isNotBlank(searchQuery))
            {
                uriBuilder.addParameter("query", searchQuery);
            }
            if (resultLimit != null)
            {
                uriBuilder.addParameter("resultLimit", resultLimit.toString());
            }
            return uriBuilder.build().toString();
        } catch (URISyntaxException ex)
        {
            // Wraps the checked URISyntaxException so that build() needs no throws clause.
            throw new RuntimeException(ex);
        }
    }

}

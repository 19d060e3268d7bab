/*
 * Holds the list of request-type search results that Jackson reads from and writes to the JSON
 * field "requestTypes". The annotated constructor is used when parsing, and the getter is used
 * when writing.
 */
package it.com.tormevex.servicedesk.rest.search.rest.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class RequestTypeSearchResultListResponse
{
    private final List<RequestTypeSearchResultResponse> requestTypes;

    @JsonCreator
    public RequestTypeSearchResultListResponse(
            @JsonProperty("requestTypes") final List<RequestTypeSearchResultResponse> requestTypes)
    {
        // The list is kept as passed in, so a missing "requestTypes" field gives a null list
        // rather than an empty one.
        this.requestTypes = requestTypes;
    }

    @JsonProperty("requestTypes")
    public List<RequestTypeSearchResultResponse> getRequestTypes()
    {
        return requestTypes;
    }
}

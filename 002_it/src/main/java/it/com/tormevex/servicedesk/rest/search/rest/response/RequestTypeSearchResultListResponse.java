/*
 * Immutable Jackson (codehaus) mapping of a search response whose JSON carries a "requestTypes"
 * array. Jackson builds it through the annotated constructor, and the getter exposes the list as
 * it was deserialised.
 */
package it.com.tormevex.servicedesk.rest.search.rest.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class RequestTypeSearchResultListResponse {

    private final List<RequestTypeSearchResultResponse> requestTypes;

    /**
     * Jackson calls this constructor with the value of the "requestTypes" property.
     */
    @JsonCreator
    public RequestTypeSearchResultListResponse(@JsonProperty("requestTypes") List<RequestTypeSearchResultResponse> requestTypes) {
        this.requestTypes = requestTypes;
    }

    @JsonProperty("requestTypes")
    public List<RequestTypeSearchResultResponse> getRequestTypes() {
        return requestTypes;
    }

}

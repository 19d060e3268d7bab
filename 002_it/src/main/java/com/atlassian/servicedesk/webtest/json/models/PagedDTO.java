// Product test framework (own code): one page of a paged REST answer.
package com.atlassian.servicedesk.webtest.json.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

/**
 * Unknown properties are ignored, and the element type T comes from the type the caller asks
 * Jackson to read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PagedDTO<T> {
    /**
     * The wrapper types stay null when the answer leaves a field out, so callers that unbox
     * getSize, getStart, getLimit or getIsLastPage must handle null.
     */
    private Integer size;
    private Integer start;
    private Integer limit;
    private Boolean isLastPage;
    private List<T> values;

    public Integer getSize() { return size; }
    public Integer getStart() { return start; }
    public Integer getLimit() { return limit; }
    /**
     * Through bean naming, the getIsLastPage and setIsLastPage accessors map to the JSON property
     * "isLastPage".
     */
    public Boolean getIsLastPage() { return isLastPage; }
    public List<T> getValues() { return values; }

    public void setSize(Integer size) { this.size = size; }
    public void setStart(Integer start) { this.start = start; }
    public void setLimit(Integer limit) { this.limit = limit; }
    public void setIsLastPage(Boolean isLastPage) { this.isLastPage = isLastPage; }
    public void setValues(List<T> values) { this.values = values; }
}

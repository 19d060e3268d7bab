/*
 * Bundles a search term, an optional result cap and a list of portal ids into a JSON body exposed
 * through getters, with no setters after construction.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class RequestTypeSearchRequest
{
    private String searchTerm;
    /**
     * Boxed Integer, so a null cap is possible and is passed on unchanged.
     */
    private Integer max;
    private List<Integer> portalIds;

    public RequestTypeSearchRequest(String searchTerm, Integer max, List<Integer> portalIds)
    {
        this.searchTerm = searchTerm;
        this.max = max;
        this.portalIds = portalIds;
    }

    public String getSearchTerm()
    {
        return searchTerm;
    }

    public Integer getMax()
    {
        return max;
    }

    public List<Integer> getPortalIds()
    {
        return portalIds;
    }
}

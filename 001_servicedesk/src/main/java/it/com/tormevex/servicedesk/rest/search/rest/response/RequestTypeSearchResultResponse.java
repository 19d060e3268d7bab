/*
 * Carries one request-type search hit as an immutable value. Jackson builds it through the
 * annotated constructor from eight named JSON fields and writes it back through getters that map
 * to the same names. Every field is a boxed type, so a field absent from the JSON stays null
 * rather than becoming zero or false. Nothing is computed here: each getter returns exactly what
 * the constructor received.
 */
package it.com.tormevex.servicedesk.rest.search.rest.response;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class RequestTypeSearchResultResponse
{
    private final Long id;
    private final Long cvId;
    private final Long icon;
    private final Long issueType;
    private final String name;
    private final String portalName;
    private final String description;
    /**
     * Boxed Float, so a hit without a score deserializes to null and callers must check before
     * unboxing.
     */
    private final Float searchScore;

    @JsonCreator
    public RequestTypeSearchResultResponse(
            @JsonProperty("id") final Long id,
            @JsonProperty("cvId") final Long cvId,
            @JsonProperty("icon") final Long icon,
            @JsonProperty("issueType") final Long issueType,
            @JsonProperty("name") final String name,
            @JsonProperty("portalName") final String portalName,
            @JsonProperty("description") final String description,
            @JsonProperty("searchScore") final Float searchScore)
    {
        this.id = id;
        this.cvId = cvId;
        this.icon = icon;
        this.issueType = issueType;
        this.name = name;
        this.portalName = portalName;
        this.description = description;
        this.searchScore = searchScore;
    }

    @JsonProperty("id")
    public Long getId()
    {
        return id;
    }

    @JsonProperty("cvId")
    public Long getCvId()
    {
        return cvId;
    }

    @JsonProperty("issueType")
    public Long getIssueType()
    {
        return issueType;
    }

    @JsonProperty("name")
    public String getName()
    {
        return name;
    }

    @JsonProperty("portalName")
    public String getPortalName()
    {
        return portalName;
    }

    @JsonProperty("description")
    public String getDescription()
    {
        return description;
    }

    @JsonProperty("searchScore")
    public Float getSearchScore()
    {
        return searchScore;
    }

    /**
     * Mapped explicitly to "icon" like the other getters, so its position after the other getters
     * does not change the JSON name.
     */
    @JsonProperty("icon")
    public Long getIcon()
    {
        return icon;
    }
}

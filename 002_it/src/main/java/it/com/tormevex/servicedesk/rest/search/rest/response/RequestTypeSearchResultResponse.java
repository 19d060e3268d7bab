/*
 * Immutable Jackson mapping of one request type in the search results. The constructor annotated
 * with @JsonCreator takes every property by its JSON name, and each getter is annotated with the
 * same name, so the class reads and writes the same field set. Every field uses a boxed type, so a
 * value can be null where a primitive could not. searchScore is a Float, while id, cvId, icon and
 * issueType are Longs. No field can change after construction, and the constructor stores values
 * without checking them.
 */
package it.com.tormevex.servicedesk.rest.search.rest.response;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class RequestTypeSearchResultResponse {

    private final Long id;

    private final Long cvId;

    private final Long icon;

    private final Long issueType;

    private final String name;

    private final String portalName;

    private final String description;

    private final Float searchScore;

    @JsonCreator
    public RequestTypeSearchResultResponse(@JsonProperty("id") Long id,
                                           @JsonProperty("cvId") Long cvId,
                                           @JsonProperty("icon") Long icon,
                                           @JsonProperty("issueType") Long issueType,
                                           @JsonProperty("name") String name,
                                           @JsonProperty("portalName") String portalName,
                                           @JsonProperty("description") String description,
                                           @JsonProperty("searchScore") Float searchScore) {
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
    public Long getId() {
        return id;
    }

    @JsonProperty("cvId")
    public Long getCvId() {
        return cvId;
    }

    @JsonProperty("issueType")
    public Long getIssueType() {
        return issueType;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("portalName")
    public String getPortalName() {
        return portalName;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("searchScore")
    public Float getSearchScore() {
        return searchScore;
    }

    @JsonProperty("icon")
    public Long getIcon() {
        return icon;
    }

}

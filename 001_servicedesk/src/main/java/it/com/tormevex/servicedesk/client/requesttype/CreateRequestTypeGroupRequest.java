/*
 * Jackson payload for creating a request type group that names the group and gives the project by
 * both id and key. @JsonProperty makes Jackson use the private fields directly. The
 * package-private constructor limits creation to this package.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import org.codehaus.jackson.annotate.JsonProperty;

public class CreateRequestTypeGroupRequest
{
    @JsonProperty
    private String name;

    @JsonProperty
    private final long projectId;

    @JsonProperty
    private final String projectKey;

    CreateRequestTypeGroupRequest(String name, long projectId, String projectKey)
    {
        this.name = name;
        this.projectId = projectId;
        this.projectKey = projectKey;
    }

    public String getName()
    {
        return name;
    }

    public long getProjectId()
    {
        return projectId;
    }

    public String getProjectKey()
    {
        return projectKey;
    }
}

/*
 * Plain data holder that Jackson fills from the portal model of the models response, with one
 * getter and setter per field. The id is kept as a String, while projectId and serviceDeskId are
 * primitive longs and onlyPortal is a primitive boolean. A missing id therefore reads back as
 * null, but missing numeric or boolean fields read back as 0 or false and can't be told apart from
 * real values.
 */
package it.com.tormevex.servicedesk.client.customer;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Keys not declared here are ignored, so extra fields in the portal JSON do not break parsing.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class PortalModelResponse
{
    @JsonProperty
    private String id;
    @JsonProperty
    private String key;
    // Primitive, so if the response has no projectId it stays 0 rather than null.
    @JsonProperty
    private long projectId;
    @JsonProperty
    private long serviceDeskId;
    @JsonProperty
    private String name;
    @JsonProperty
    private String description;
    @JsonProperty
    private String portalBaseUrl;
    @JsonProperty
    private boolean onlyPortal;
    @JsonProperty
    private List<PortalRequestTypeResponse> reqTypes;
    // JSON object keys are always strings, so Jackson converts each key to an Integer when
    // reading, and a key that isn't numeric makes deserialization fail. Each value is read as a
    // list of integers.
    @JsonProperty
    private Map<Integer, List<Integer>> orderMapping;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getPortalBaseUrl()
    {
        return portalBaseUrl;
    }

    public void setPortalBaseUrl(String portalBaseUrl)
    {
        this.portalBaseUrl = portalBaseUrl;
    }

    public long getProjectId()
    {
        return projectId;
    }

    public void setProjectId(long projectId)
    {
        this.projectId = projectId;
    }

    public long getServiceDeskId()
    {
        return serviceDeskId;
    }

    public void setServiceDeskId(long serviceDeskId)
    {
        this.serviceDeskId = serviceDeskId;
    }

    public boolean isOnlyPortal()
    {
        return onlyPortal;
    }

    public void setOnlyPortal(boolean onlyPortal)
    {
        this.onlyPortal = onlyPortal;
    }

    public List<PortalRequestTypeResponse> getReqTypes()
    {
        return reqTypes;
    }

    public void setReqTypes(List<PortalRequestTypeResponse> reqTypes)
    {
        this.reqTypes = reqTypes;
    }

    public Map<Integer, List<Integer>> getOrderMapping()
    {
        return orderMapping;
    }

    public void setOrderMapping(Map<Integer, List<Integer>> orderMapping)
    {
        this.orderMapping = orderMapping;
    }
}

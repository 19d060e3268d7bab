/*
 * Jackson bean for the portal model. It holds the portal's identity and descriptive text, the
 * owning project and service desk ids, the portal's request types and an ordering map. Unknown
 * JSON properties are ignored. The public no-argument constructor lets Jackson create the instance
 * before it fills the annotated fields.
 */
package it.com.tormevex.servicedesk.client.customer;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PortalModelResponse {

    public PortalModelResponse() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPortalBaseUrl() {
        return portalBaseUrl;
    }

    public void setPortalBaseUrl(String portalBaseUrl) {
        this.portalBaseUrl = portalBaseUrl;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getServiceDeskId() {
        return serviceDeskId;
    }

    public void setServiceDeskId(long serviceDeskId) {
        this.serviceDeskId = serviceDeskId;
    }

    public boolean isOnlyPortal() {
        return onlyPortal;
    }

    public void setOnlyPortal(boolean onlyPortal) {
        this.onlyPortal = onlyPortal;
    }

    public List<PortalRequestTypeResponse> getReqTypes() {
        return reqTypes;
    }

    public void setReqTypes(List<PortalRequestTypeResponse> reqTypes) {
        this.reqTypes = reqTypes;
    }

    public Map<Integer, List<Integer>> getOrderMapping() {
        return orderMapping;
    }

    public void setOrderMapping(Map<Integer, List<Integer>> orderMapping) {
        this.orderMapping = orderMapping;
    }

    /**
     * The id is held as a string, unlike the numeric project and service desk ids.
     */
    @JsonProperty
    private String id;

    @JsonProperty
    private String key;

    /**
     * projectId, serviceDeskId and onlyPortal are primitives, so when the JSON omits them they
     * read as 0, 0 and false rather than null.
     */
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

    /**
     * JSON object keys are strings, and Jackson converts them to Integer keys here; a key such as
     * "4" becomes 4, mapped to its list of integers.
     */
    @JsonProperty
    private Map<Integer, List<Integer>> orderMapping;
}

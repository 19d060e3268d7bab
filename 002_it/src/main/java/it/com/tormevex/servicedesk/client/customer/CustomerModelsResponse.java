/*
 * Response body of the customer models call, with one field per model name, reqCreate and portal.
 * ignoreUnknown lets Jackson skip any other properties the server returns instead of failing.
 */
package it.com.tormevex.servicedesk.client.customer;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerModelsResponse {

    public RequestCreateModelResponse getReqCreate() {
        return reqCreate;
    }

    public void setReqCreate(RequestCreateModelResponse reqCreate) {
        this.reqCreate = reqCreate;
    }

    public PortalModelResponse getPortal() {
        return portal;
    }

    public void setPortal(PortalModelResponse portal) {
        this.portal = portal;
    }

    @JsonProperty
    private RequestCreateModelResponse reqCreate;

    @JsonProperty
    private PortalModelResponse portal;

}

/*
 * Deserialization target for the models endpoint response, holding the request-create and portal
 * models; a model that was not requested is absent from the JSON and leaves its field null.
 */
package it.com.tormevex.servicedesk.client.customer;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Other keys, such as models without a field here, are skipped instead of failing the parse.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class CustomerModelsResponse
{
    @JsonProperty
    private RequestCreateModelResponse reqCreate;
    @JsonProperty
    private PortalModelResponse portal;

    public RequestCreateModelResponse getReqCreate()
    {
        return reqCreate;
    }

    public void setReqCreate(RequestCreateModelResponse reqCreate)
    {
        this.reqCreate = reqCreate;
    }

    public PortalModelResponse getPortal()
    {
        return portal;
    }

    public void setPortal(PortalModelResponse portal)
    {
        this.portal = portal;
    }
}

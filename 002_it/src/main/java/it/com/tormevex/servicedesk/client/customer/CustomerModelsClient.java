/*
 * Builds requests for customer portal models and POSTs them to the models resource, decoding the
 * reply into CustomerModelsResponse. Each public method picks one model name, reqCreate or portal.
 * It puts that name in the models list and fills the matching option inside ModelOptions, which
 * also carries the portal id. The nested classes are plain Jackson beans, and their field names
 * form the JSON the endpoint receives.
 */
package it.com.tormevex.servicedesk.client.customer;

import com.atlassian.fugue.Either;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class CustomerModelsClient extends RestClient {

    public CustomerModelsClient(final String baseUrl) {
        super(baseUrl, "/rest/servicedesk/1/customer/models");
    }

    public Either<ClientResponse, CustomerModelsResponse> getRequestCreateModel(Long portalId, Integer requestTypeId) {
        ModelsRequest requestCreateModelRequest = getRequestCreateModelRequest(portalId, requestTypeId);
        // An empty path posts to the resource path given to the constructor; both public methods
        // share that path and differ only in the body.
        return postJSON("", requestCreateModelRequest, CustomerModelsResponse.class);
    }

    public Either<ClientResponse, CustomerModelsResponse> getPortalModel(Long portalId, List<String> expand) {
        ModelsRequest portalModelRequest = getPortalModelRequest(portalId, expand);
        return postJSON("", portalModelRequest, CustomerModelsResponse.class);
    }

    /**
     * For portal 3 and request type 12, the body becomes models [reqCreate] with options holding
     * portalId 3 and reqCreate id 12, while options.portal stays null.
     */
    private ModelsRequest getRequestCreateModelRequest(Long portalId, Integer requestTypeId) {
       ModelsRequest requestCreateModelRequest = new ModelsRequest(Lists.newArrayList("reqCreate"), portalId);
       RequestCreateOption requestCreateModelOption = new RequestCreateOption(requestTypeId);
       // getOptions returns the ModelOptions built in the ModelsRequest constructor, so the option
       // is set on the same object that gets posted.
       requestCreateModelRequest.getOptions().setReqCreate(requestCreateModelOption);
       return requestCreateModelRequest;
    }

    private ModelsRequest getPortalModelRequest(Long portalId, List<String> expand) {
        // The portal id goes into the body twice: at options.portalId from the ModelsRequest
        // constructor, and at options.portal.id here. expand is passed through as given, null
        // included.
        ModelsRequest portalModelRequest = new ModelsRequest(Lists.newArrayList("portal"), portalId);
        PortalOption portalModelOption = new PortalOption(portalId, expand);
        portalModelRequest.getOptions().setPortal(portalModelOption);
        return portalModelRequest;
    }

    /**
     * Top-level body. The strings in the models list match the option field names and the response
     * field names, reqCreate and portal.
     */
    class ModelsRequest {
        public ModelsRequest(List<String> models, Long portalId) {
            this.models = models;
            this.options = new ModelOptions(portalId);
        }

        public List<String> getModels() {
            return models;
        }

        public void setModels(List<String> models) {
            this.models = models;
        }

        public ModelOptions getOptions() {
            return options;
        }

        public void setOptions(ModelOptions options) {
            this.options = options;
        }

        @JsonProperty
        private List<String> models;

        @JsonProperty
        private ModelOptions options;

    }

    /**
     * Holds the options for each model; each builder sets only the option for the chosen model and
     * leaves the other null.
     */
    class ModelOptions {
        public ModelOptions(Long portalId) {
            this.portalId = portalId;
        }

        public Long getPortalId() {
            return portalId;
        }

        public void setPortalId(Long portalId) {
            this.portalId = portalId;
        }

        public RequestCreateOption getReqCreate() {
            return reqCreate;
        }

        public void setReqCreate(RequestCreateOption requestCreateOption) {
            this.reqCreate = requestCreateOption;
        }

        public PortalOption getPortal() {
            return portal;
        }

        public void setPortal(PortalOption portal) {
            this.portal = portal;
        }

        @JsonProperty
        private Long portalId;

        @JsonProperty
        private RequestCreateOption reqCreate;

        @JsonProperty
        private PortalOption portal;

    }

    class RequestCreateOption {

        public RequestCreateOption(Integer id) {
            this.id = id;
        }

        public Integer getId() {
            return id;
        }

        public void setId(Integer requestTypeId) {
            this.id = requestTypeId;
        }

        @JsonProperty
        private Integer id;

    }

    class PortalOption {
        public PortalOption(Long id, List<String> expand) {
            this.id = id;
            this.expand = expand;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long portalId) {
            this.id = portalId;
        }

        public List<String> getExpand() {
            return expand;
        }

        public void setExpand(List<String> expand) {
            this.expand = expand;
        }

        @JsonProperty
        private Long id;

        @JsonProperty
        private List<String> expand;

    }
}

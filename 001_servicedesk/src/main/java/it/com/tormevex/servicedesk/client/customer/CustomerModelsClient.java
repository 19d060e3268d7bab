/*
 * Builds REST Assured calls that POST a JSON body to the customer models endpoint, asking for one
 * named model: "reqCreate", "portal" or "allReqFilter". A static asUser factory creates the
 * request specification, either anonymous or with preemptive basic auth, and wraps it in a client.
 * The caller can then add a response specification through expectation, and one of the public get
 * methods builds the body and posts it. The body is a ModelsRequest whose ModelOptions carries the
 * portal id plus the single option object for the requested model. The other options stay null, so
 * the mapper leaves them out of the JSON.
 */
package it.com.tormevex.servicedesk.client.customer;

import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Lists;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.config.ObjectMapperConfig;
import com.jayway.restassured.config.RestAssuredConfig;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.jayway.restassured.response.Response;
import com.jayway.restassured.specification.RequestSpecification;
import com.jayway.restassured.specification.ResponseSpecification;

import it.com.tormevex.servicedesk.util.ServiceDeskIntegrationTestSetupUtils;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class CustomerModelsClient
{
    /**
     * Read once when the class loads, so every client created during a test run targets the same
     * base URL.
     */
    private static final String BASE_URI = ServiceDeskIntegrationTestSetupUtils.getBaseUrl();
    private static final String REST_URL = "/rest/servicedesk/1/customer/models";

    /**
     * Jackson 1 mapper used in both directions. Unknown fields in responses are ignored instead of
     * causing a failure, and null fields are not written, so unused ModelOptions slots never
     * appear in a request body.
     */
    private static final ObjectMapperConfig OBJECT_MAPPER_CONFIG = ObjectMapperConfig.objectMapperConfig()
        .defaultObjectMapperType(ObjectMapperType.JACKSON_1)
        .jackson1ObjectMapperFactory((cls, charset) ->
            new ObjectMapper()
                .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL)
        );

    private static final RestAssuredConfig REST_ASSURED_CONFIG = RestAssured.config().objectMapperConfig(OBJECT_MAPPER_CONFIG);

    /**
     * Each client holds one specification. expectation and every post act on this same object, so
     * an expectation set once affects all later requests from this client.
     */
    private final RequestSpecification requestSpecification;

    private CustomerModelsClient(RequestSpecification requestSpecification)
    {
        this.requestSpecification = requestSpecification;
    }

    /**
     * Call this before the get method whose response it should check, because post sends the
     * request from this same specification; returns this so the calls can be chained.
     */
    public CustomerModelsClient expectation(ResponseSpecification responseSpecification)
    {
        requestSpecification.expect().specification(responseSpecification);
        return this;
    }

    /**
     * Sends {"models":["reqCreate"],"options":{"portalId":P,"reqCreate":{"id":T}}}. Because of the
     * NON_NULL setting, a null portalId or requestTypeId is simply left out of the JSON.
     */
    public Response getRequestCreateModel(Long portalId, Integer requestTypeId)
    {
        return post(getRequestCreateModelRequest(portalId, requestTypeId));
    }

    /**
     * The portal id is sent twice, at options.portalId and at options.portal.id; the expand list
     * is passed through unchanged and is omitted when null.
     */
    public Response getPortalModel(Long portalId, List<String> expand)
    {
        return post(getPortalModelRequest(portalId, expand));
    }

    /**
     * portalId is a primitive here and is boxed into the options' Long, so unlike in the other two
     * methods it can never be omitted; reporter and status go into an AllRequestFilterOption
     * together with its fixed paging defaults.
     */
    public Response getAllRequestFilterModel(long portalId, String reporter, String status)
    {
        return post(getAllRequestFilterModelRequest(portalId, reporter, status));
    }

    /**
     * Sets the ModelsRequest as the body, serialized by the mapper from OBJECT_MAPPER_CONFIG, and
     * posts it to REST_URL relative to the base URI.
     */
    private Response post(ModelsRequest request)
    {
        return requestSpecification.body(request).then().post(REST_URL);
    }

    /**
     * Names the model in the models list and fills only the matching reqCreate slot; portal and
     * allReqFilter stay null and are dropped on serialization.
     */
    private ModelsRequest getRequestCreateModelRequest(Long portalId, Integer requestTypeId)
    {
        ModelsRequest requestCreateModelRequest = new ModelsRequest(Lists.newArrayList("reqCreate"), portalId);
        RequestCreateOption requestCreateModelOption = new RequestCreateOption(requestTypeId);
        requestCreateModelRequest.getOptions().setReqCreate(requestCreateModelOption);
        return requestCreateModelRequest;
    }

    private ModelsRequest getPortalModelRequest(Long portalId, List<String> expand)
    {
        ModelsRequest portalModelRequest = new ModelsRequest(Lists.newArrayList("portal"), portalId);
        PortalOption portalModelOption = new PortalOption(portalId, expand);
        portalModelRequest.getOptions().setPortal(portalModelOption);
        return portalModelRequest;
    }

    private ModelsRequest getAllRequestFilterModelRequest(long portalId, String reporter, String status)
    {
        ModelsRequest modelsRequest =new ModelsRequest(
                Lists.newArrayList("allReqFilter"),
                portalId);

        AllRequestFilterOption filterOption = new AllRequestFilterOption(reporter, status);
        modelsRequest.getOptions().setAllReqFilter(filterOption);

        return modelsRequest;
    }

    /**
     * Creates a client that authenticates with the user's username and password using preemptive
     * basic auth.
     */
    public static CustomerModelsClient asUser(UserWithRoles user)
    {
        return new CustomerModelsClient(asUserWithCredential(user.getUsername(), user.getPassword()));
    }

    /**
     * Same as the UserWithRoles overload, but reads the credentials from the user the fixture
     * returns.
     */
    public static CustomerModelsClient asUser(UserFixture user)
    {
        return new CustomerModelsClient(asUserWithCredential(user.get().getUsername(), user.get().getPassword()));
    }

    /**
     * The no-argument overload gives an anonymous client that sends no authentication header.
     */
    public static CustomerModelsClient asUser()
    {
        return new CustomerModelsClient(asAnonymous());
    }

    /**
     * Preemptive means the credentials go out with the first request instead of only after a 401
     * challenge.
     */
    private static RequestSpecification asUserWithCredential(String userName, String password)
    {
        return asAnonymous().auth().preemptive().basic(userName, password);
    }

    /**
     * Common starting point for every client: applies the Jackson config, the base URI, a JSON
     * content type and a JSON Accept header. Each call to RestAssured.given() starts a fresh
     * specification, so separate clients don't share request state.
     */
    private static RequestSpecification asAnonymous()
    {
        return RestAssured.given()
                .config(REST_ASSURED_CONFIG)
                .baseUri(BASE_URI)
                .contentType("application/json")
                .accept(ContentType.JSON);
    }

    class ModelsRequest
    {
        @JsonProperty
        private List<String> models;
        @JsonProperty
        private ModelOptions options;

        public ModelsRequest(List<String> models, Long portalId)
        {
            this.models = models;
            this.options = new ModelOptions(portalId);
        }

        public List<String> getModels()
        {
            return models;
        }

        public void setModels(List<String> models)
        {
            this.models = models;
        }

        public ModelOptions getOptions()
        {
            return options;
        }

        public void setOptions(ModelOptions options)
        {
            this.options = options;
        }
    }

    /**
     * Carries portalId for every request plus one slot per model type. The builder methods set
     * only the slot for the requested model; the rest stay null and are dropped by NON_NULL.
     */
    class ModelOptions
    {
        @JsonProperty
        private Long portalId;
        @JsonProperty
        private RequestCreateOption reqCreate;
        @JsonProperty
        private PortalOption portal;
        @JsonProperty
        private AllRequestFilterOption allReqFilter;

        public ModelOptions(Long portalId)
        {
            this.portalId = portalId;
        }

        public Long getPortalId()
        {
            return portalId;
        }

        public void setPortalId(Long portalId)
        {
            this.portalId = portalId;
        }

        public RequestCreateOption getReqCreate()
        {
            return reqCreate;
        }

        public void setReqCreate(RequestCreateOption reqCreate)
        {
            this.reqCreate = reqCreate;
        }

        public PortalOption getPortal()
        {
            return portal;
        }

        public void setPortal(PortalOption portal)
        {
            this.portal = portal;
        }

        public AllRequestFilterOption getAllReqFilter() {
            return allReqFilter;
        }

        public void setAllReqFilter(AllRequestFilterOption allReqFilter) {
            this.allReqFilter = allReqFilter;
        }
    }

    /**
     * Parameters for the portal model: the portal id again, and an optional expand list sent as
     * given.
     */
    class PortalOption
    {
        @JsonProperty
        private Long id;
        @JsonProperty
        private List<String> expand;

        public PortalOption(Long id, List<String> expand)
        {
            this.id = id;
            this.expand = expand;
        }

        public Long getId()
        {
            return id;
        }

        public void setId(Long id)
        {
            this.id = id;
        }

        public List<String> getExpand()
        {
            return expand;
        }

        public void setExpand(List<String> expand)
        {
            this.expand = expand;
        }
    }

    /**
     * Parameters for the request-create model, which consist only of the request type id.
     */
    class RequestCreateOption
    {
        @JsonProperty
        private Integer id;

        public RequestCreateOption(Integer id)
        {
            this.id = id;
        }

        public Integer getId()
        {
            return id;
        }

        public void setId(Integer id)
        {
            this.id = id;
        }
    }

    /**
     * Filter parameters for the all-requests model. Only reporter and status come from the caller;
     * the other four fields keep fixed defaults and have no setters.
     */
    public class AllRequestFilterOption {

        /**
         * Starts on page 1. The empty strings below are non-null, so they are always written to
         * the JSON, whereas a null reporter or status is omitted under NON_NULL.
         */
        @JsonProperty
        private int selectedPage = 1;
        @JsonProperty
        private String requestTypeId = "";
        @JsonProperty
        private String portalId = "";
        @JsonProperty
        private String filter = "";
        @JsonProperty
        private final String reporter;
        @JsonProperty
        private final String status;

        public AllRequestFilterOption(String reporter, String status) {
            this.reporter = reporter;
            this.status = status;
        }

        public int getSelectedPage() {
            return selectedPage;
        }

        public String getRequestTypeId() {
            return requestTypeId;
        }

        public String getPortalId() {
            return portalId;
        }

        public String getFilter() {
            return filter;
        }

        public String getReporter() {
            return reporter;
        }

        public String getStatus() {
            return status;
        }
    }
}

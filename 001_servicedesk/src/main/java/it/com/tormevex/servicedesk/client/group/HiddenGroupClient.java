/*
 * Wraps the REST endpoints for a project's hidden request types: create one, read one or all,
 * update one and delete one. Every path sits under
 * projectId/request-type-groups/hidden/request-types. Each call returns the Either from the
 * inherited helper. asUser and asAnonymous return this instance typed as HiddenGroupClient, so
 * chained calls keep these methods.
 */
package it.com.tormevex.servicedesk.client.group;

import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeUpdateRequest;

import java.util.List;

public class HiddenGroupClient extends RestClient {
    public HiddenGroupClient(String baseUrl) {
        super(baseUrl, "/rest/servicedesk/1/servicedesk");
    }

    /**
     * The request type is created directly in the hidden group; no group id appears in the path.
     */
    public Either<ClientResponse, RequestTypeResponse> createRequestTypeForHiddenGroup(Long projectId, RequestTypeCreateRequest toCreate) {
        return postJSON(projectId + "/request-type-groups/hidden/request-types", toCreate, RequestTypeResponse.class);
    }

    @Override
    public HiddenGroupClient asUser(UserWithRoles user) {
        super.asUser(user);
        return this;
    }

    /**
     * Like asUser, overridden only to narrow the return type for chaining.
     */
    @Override
    public HiddenGroupClient asAnonymous() {
        super.asAnonymous();
        return this;
    }

    public Either<ClientResponse, RequestTypeResponse> getHiddenRequestTypeById(Long projectId, int id) {
        return getJSON(projectId + "/request-type-groups/hidden/request-types/" + id, RequestTypeResponse.class);
    }

    public Either<ClientResponse, RequestTypeResponse> deleteHiddenRequestType(Long projectId, int id) {
        return deleteJSON(projectId + "/request-type-groups/hidden/request-types/" + id, RequestTypeResponse.class);
    }

    /**
     * The GenericType keeps the List element type, so the JSON array is read as
     * RequestTypeResponse items.
     */
    public Either<ClientResponse, List<RequestTypeResponse>> getAllHiddenRequestTypes(Long projectId) {
        return getJSON(projectId + "/request-type-groups/hidden/request-types/", new GenericType<List<RequestTypeResponse>>() {});
    }

    public Either<ClientResponse, RequestTypeResponse> updateHiddenRequestTypeById(Long projectId, int id, RequestTypeUpdateRequest toUpdate) {
        return putJSON(projectId + "/request-type-groups/hidden/request-types/" + id, toUpdate, RequestTypeResponse.class);
    }
}

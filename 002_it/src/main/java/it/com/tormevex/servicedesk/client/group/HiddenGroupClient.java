/*
 * REST client for the request types in a project's hidden group, on the same servicedesk resource
 * path as GroupClient. Each call uses the literal hidden segment where GroupClient puts a group
 * id, so no group id is needed. Create, read, list, update and delete go through the inherited
 * helpers. Each returns an Either of the raw ClientResponse or the decoded body.
 */
package it.com.tormevex.servicedesk.client.group;

import com.atlassian.fugue.Either;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeUpdateRequest;

import java.util.List;

public class HiddenGroupClient extends RestClient {

    public HiddenGroupClient(String baseUrl) {
        super(baseUrl, "/rest/servicedesk/1/servicedesk");
    }

    public Either<ClientResponse, RequestTypeResponse> createRequestTypeForHiddenGroup(Long projectId, RequestTypeCreateRequest requestTypeCreateRequest) {
        return postJSON(projectId + "/request-type-groups/hidden/request-types", requestTypeCreateRequest, RequestTypeResponse.class);
    }
    /**
     * Like asAnonymous below, this returns this so the call keeps the HiddenGroupClient type in a
     * chain; whatever super.asUser sets stays on this instance.
     */
    public HiddenGroupClient asUser(UserWithRoles user) {
        super.asUser(user);
        return this;
    }

    @Override
    public HiddenGroupClient asAnonymous() {
        super.asAnonymous();
        return this;
    }

    public Either<ClientResponse, RequestTypeResponse> getHiddenRequestTypeById(Long projectId, int requestTypeId) {
        return getJSON(projectId + "/request-type-groups/hidden/request-types/" + requestTypeId, RequestTypeResponse.class);
    }

    public Either<ClientResponse, RequestTypeResponse> deleteHiddenRequestType(Long projectId, int requestTypeId) {
        return deleteJSON(projectId + "/request-type-groups/hidden/request-types/" + requestTypeId, RequestTypeResponse.class);
    }

    public Either<ClientResponse, List<RequestTypeResponse>> getAllHiddenRequestTypes(Long projectId) {
        // The list path ends with a slash after request-types. The GenericType subclass keeps the
        // element type, so items decode as RequestTypeResponse.
        return getJSON(projectId + "/request-type-groups/hidden/request-types/", new GenericType<List<RequestTypeResponse>>(){});
    }

    public Either<ClientResponse, RequestTypeResponse> updateHiddenRequestTypeById(Long projectId, int requestTypeId, RequestTypeUpdateRequest requestTypeUpdateRequest) {
        return putJSON(projectId + "/request-type-groups/hidden/request-types/" + requestTypeId, requestTypeUpdateRequest, RequestTypeResponse.class);
    }
}

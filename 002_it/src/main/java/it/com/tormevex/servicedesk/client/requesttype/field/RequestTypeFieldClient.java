/*
 * HTTP client for request-type fields: lists the fields visible on one request type and posts
 * preset values for one field. Each reply is parsed into a list of response beans and wrapped in
 * an Either whose left side is the raw ClientResponse.
 */
package it.com.tormevex.servicedesk.client.requesttype.field;

import com.atlassian.fugue.Either;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import java.util.List;

public class RequestTypeFieldClient extends RestClient {
    public RequestTypeFieldClient(String baseUrl) {
        // Fixed REST prefix for RestClient. The paths below are relative to it, so request type 5
        // gives 5/request-type-fields/visible.
        super(baseUrl, "/rest/servicedesk/1/servicedesk");
    }

    public Either<ClientResponse, List<RequestTypeFieldResponse>> getVisible(int requestTypeId) {
        return getJSON(requestTypeId + "/request-type-fields/visible", new GenericType<List<RequestTypeFieldResponse>>() {
        });
    }

    public Either<ClientResponse, List<PresetFieldValueResponse>> setPresetValues(int requestTypeId, int id, PresetFieldValueRequest
            request) {
        return postJSON(requestTypeId + "/request-type-fields/" + id + "/preset", request, new GenericType<List<PresetFieldValueResponse>>
                () {
        });
    }

    @Override
    public RequestTypeFieldClient asUser(UserWithRoles user) {
        // Returns this with the narrower type, so calls such as asUser(u).getVisible(5) chain
        // without a cast.
        super.asUser(user);
        return this;
    }

}

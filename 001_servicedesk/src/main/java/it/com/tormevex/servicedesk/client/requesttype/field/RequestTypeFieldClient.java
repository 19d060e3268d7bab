/*
 * REST test client for a request type's fields, rooted at the service desk path it hands to the
 * superclass. Each call joins the request type id and a sub-path into a relative URL. It returns
 * an Either holding the ClientResponse on one side and the parsed body on the other.
 */
package it.com.tormevex.servicedesk.client.requesttype.field;

import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import io.atlassian.fugue.Either;

import java.util.List;

public class RequestTypeFieldClient extends RestClient
{
    public RequestTypeFieldClient(final String baseUrl)
    {
        super(baseUrl, "/rest/servicedesk/1/servicedesk");
    }

    public Either<ClientResponse, List<RequestTypeFieldResponse>> getVisible(final int requestTypeId)
    {
        // The anonymous GenericType subclass keeps the List element type at runtime, so the body
        // can be read as a list of field responses.
        return getJSON(requestTypeId + "/request-type-fields/visible", new GenericType<List<RequestTypeFieldResponse>>(){});
    }

    public Either<ClientResponse, List<RequestTypeFieldResponse>> getHidden(final int requestTypeId)
    {
        return getJSON(requestTypeId + "/request-type-fields/hidden", new GenericType<List<RequestTypeFieldResponse>>(){});
    }

    public Either<ClientResponse, List<PresetFieldValueResponse>> setPresetValues(final int requestTypeId, final int id, final PresetFieldValueRequest request)
    {
        return postJSON(requestTypeId + "/request-type-fields/" + id + "/preset", request, new GenericType<List<PresetFieldValueResponse>>(){});
    }

    @Override
    public RequestTypeFieldClient asUser(final UserWithRoles userWithRoles)
    {
        // Returns this so chained calls keep the narrower client type.
        super.asUser(userWithRoles);
        return this;
    }
}

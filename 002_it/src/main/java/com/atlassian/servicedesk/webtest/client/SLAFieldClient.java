// Product test framework (own code): client of the SLA custom fields.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.sla.SLAFieldResponse;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import java.util.Collections;
import java.util.List;

/**
 * Paths are relative to the SLA field root: "all" lists the fields, the empty path creates one,
 * and the numeric id deletes one.
 */
public class SLAFieldClient extends RestClient {
    public SLAFieldClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/sla/field");
    }

    public Either<ClientResponse, List<SLAFieldResponse>> getAllFields() {
        // The server answers a wrapper object. map unwraps its list only on the right side and
        // passes a left ClientResponse through untouched.
        return getJSON("all", SLAFieldResponse.Fields.class).map(SLAFieldResponse.Fields::getFields);
    }

    public Either<ClientResponse, SLAFieldResponse> createField(String name) {
        // The body is a one-entry JSON object {"name": name}, posted to the field root itself.
        return postJSON("", Collections.singletonMap("name", name), SLAFieldResponse.class);
    }

    public Either<ClientResponse, Unit> deleteField(long id) {
        // The id becomes the whole relative path, so id 42 deletes "42".
        return deleteWithNoContentNoResponse(String.valueOf(id));
    }
}

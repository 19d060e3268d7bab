/*
 * Creates, reads and comments on customer requests through the request REST API, sending the
 * experimental opt-in header on every call. createRequest builds a nested JSON map. The other
 * methods address a request by its issue key and append /comment for comment calls.
 */
package it.com.tormevex.servicedesk.client;

import com.atlassian.fugue.Option;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public class CustomerRequestClient extends RestClient {
    private static String REST_PATH = "/rest/servicedeskapi/request";

    public CustomerRequestClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Map createRequest(int serviceDeskId, int requestTypeId,
                             String summary,
                             Option<String> description,
                             Map<String, Object> additionalFields) {
        // The top level holds the two ids plus a nested requestFieldValues map.
        Map<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("serviceDeskId", serviceDeskId);
        requestMap.put("requestTypeId", requestTypeId);

        Map<String, Object> requestFieldValues = new HashMap<String, Object>();
        requestFieldValues.put("summary", summary);
        // The description key is left out entirely when the Option is empty, rather than being
        // sent as null.
        if(description.isDefined()) {
            requestFieldValues.put("description", description.get());
        }
        // Added last, so an entry named summary or description replaces the value set above; for
        // example, {summary: x} sends x. A null map throws NullPointerException.
        requestFieldValues.putAll(additionalFields);

        requestMap.put("requestFieldValues", requestFieldValues);

        WebResource resource = resource("");
        // Asking for a ClientResponse means an error status does not throw; getEntity then parses
        // whatever body came back as a Map.
        ClientResponse post = resource
                .header("X-ExperimentalApi", "opt-in")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, requestMap);

        return post.getEntity(Map.class);
    }

    public String commentRequest(String issueKey, String comment, boolean isPublic) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("body", comment);
        requestMap.put("public", isPublic);

        // The issue key becomes the path segment in front of /comment.
        WebResource resource = resource(issueKey + "/comment");
        // With String.class, Jersey throws UniformInterfaceException for a status of 300 or more
        // instead of returning the body.
        String post = resource
                .header("X-ExperimentalApi", "opt-in")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .post(String.class, requestMap);

        return post;
    }

    public Map getRequest(String issueKey) {
        WebResource resource = resource(issueKey);

        // Requesting Map.class means an error status throws UniformInterfaceException rather than
        // returning a map.
        Map get = resource
                .header("X-ExperimentalApi", "opt-in")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .get(Map.class);

        return get;
    }

    public Map getComments(String issueKey) {
        WebResource resource = resource(issueKey + "/comment");

        Map get = resource
                .header("X-ExperimentalApi", "opt-in")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .get(Map.class);

        return get;
    }
}

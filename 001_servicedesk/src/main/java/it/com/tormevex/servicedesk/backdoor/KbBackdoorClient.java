/*
 * Links a service desk to a knowledge base space, or unlinks it, through GET calls on backdoor kb
 * resources that identify both by key in query parameters.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import javax.ws.rs.core.MediaType;

public class KbBackdoorClient extends RestClient {
    public KbBackdoorClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/backdoor/1");
    }

    public void linkServiceDeskToSpaceUsingPrimaryAppLink(final String serviceDeskKey, final String spaceKey) throws UniformInterfaceException {
        WebResource resource = resource("/kb/linkWithPrimaryAppLink")
                .queryParam("serviceDeskKey", serviceDeskKey)
                .queryParam("spaceKey", spaceKey);
        // The response body is read as a String only to complete the call and is then dropped.
        // Jersey raises UniformInterfaceException on an error status, and that exception reaches
        // the caller.
        resource.accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
    }

    public void unlinkServiceDesk(final String serviceDeskKey) {
        WebResource resource = resource("/kb/unlink")
                .queryParam("serviceDeskKey", serviceDeskKey);
        resource.accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
    }
}

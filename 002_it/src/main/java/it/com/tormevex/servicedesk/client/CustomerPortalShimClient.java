/*
 * Probes attachment and thumbnail URLs under the customer portal shim path and returns only the
 * HTTP status code, so tests can check whether a file is served without reading its body.
 */
package it.com.tormevex.servicedesk.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.MediaType;

public class CustomerPortalShimClient extends RestClient {
    private static String BASE_PATH = "/servicedesk/customershim";

    public CustomerPortalShimClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), BASE_PATH);
    }

    public int tryAttachmentRequest(Long attachmentId, String fileName, Long issueId) {
        // Converts the ids with toString, so a null id throws NullPointerException before any
        // request is sent.
        return tryAttachmentRequest(attachmentId.toString(), fileName, issueId.toString());
    }

    public int tryAttachmentRequest(String attachmentId, String fileName, String issueId) {
        // %1$s is used twice. For example, id 10, file a.png and issue 5 give
        // /secure/attachment/10/10_a.png?fromIssue=5. The file name is inserted without encoding.
        String endpoint = String.format("/secure/attachment/%1$s/%1$s_%2$s?fromIssue=%3$s", attachmentId, fileName, issueId);
        return getStatusCode(endpoint);
    }

    public int tryAttachmentThumbnailRequest(Long attachmentId, String fileName, Long issueId) {
        // %d takes the Long values directly.
        String endpoint = String.format("/secure/thumbnail/%1$d/%1$d_%2$s?fromIssue=%3$d", attachmentId, fileName, issueId);
        return getStatusCode(endpoint);
    }

    private int getStatusCode(String endpoint) {
        // Declared outside the try so the finally block can close the response and release its
        // connection even if reading the status throws.
        ClientResponse clientResponse = null;
        try {
            clientResponse = resource(endpoint)
                    .accept(MediaType.APPLICATION_JSON_TYPE)
                    .get(ClientResponse.class);
            return clientResponse.getStatus();
        } finally {
            if (clientResponse != null) {
                clientResponse.close();
            }
        }
    }

}

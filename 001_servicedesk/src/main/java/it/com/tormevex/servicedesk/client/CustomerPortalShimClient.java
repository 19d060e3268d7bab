/*
 * Probes attachment and thumbnail URLs under the customer shim path and returns only the HTTP
 * status code, closing each response so its connection is released.
 */
package it.com.tormevex.servicedesk.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.MediaType;

public class CustomerPortalShimClient extends RestClient {
    private static String BASE_PATH = "/servicedesk/customershim";

    public CustomerPortalShimClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), BASE_PATH);
    }

    public int tryAttachmentRequest(final Long attachmentId, final String fileName, final Long issueId) {
        // Converts both Longs with toString, so a null id throws NullPointerException before any
        // request is sent.
        return tryAttachmentRequest(attachmentId.toString(), fileName, issueId.toString());
    }

    public int tryAttachmentRequest(final String attachmentId, final String fileName, final String issueId) {
        // %1$s is used twice, so attachment 10, file a.png and issue 5 give
        // /secure/attachment/10/10_a.png?fromIssue=5; the file name is not encoded.
        String endpoint = String.format("/secure/attachment/%1$s/%1$s_%2$s?fromIssue=%3$s", attachmentId, fileName, issueId);
        return getStatusCode(endpoint);
    }

    public int tryAttachmentThumbnailRequest(final Long attachmentId, final String fileName, final Long issueId) {
        // %d needs integral arguments, which the Long parameters supply; a null Long formats as
        // "null".
        String endpoint = String.format("/secure/thumbnail/%1$d/%1$d_%2$s?fromIssue=%3$d", attachmentId, fileName, issueId);
        return getStatusCode(endpoint);
    }

    private int getStatusCode(String endpoint) {
        // Starts as null so the finally block can tell whether a response was obtained before
        // closing it.
        ClientResponse clientResponse = null;
        try {
            clientResponse = resource(endpoint).accept(MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);
            return clientResponse.getStatus();
        } finally {
            if (clientResponse != null) {
                clientResponse.close();
            }
        }
    }
}

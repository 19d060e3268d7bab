/*
 * Queries license state through backdoor GETs under /rest/backdoor/1/license and turns each reply
 * into a plain boolean or long. Each result is folded: an error response is logged with its body
 * and rethrown as a RuntimeException, and a success value is returned unchanged.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServiceBackdoorClient extends RestClient {
    private static final Logger logger = LoggerFactory.getLogger(LicenseServiceBackdoorClient.class);

    public LicenseServiceBackdoorClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/backdoor/1/license");
    }

    public boolean isLicenseValid() {
        return getBooleanFrom("is-license-valid");
    }

    public boolean isAgentLimitExceeded() {
        return getBooleanFrom("is-agent-limit-exceeded");
    }

    /**
     * The resource string is both the relative path and the name put in the exception message, for
     * example "is-license-valid".
     */
    private boolean getBooleanFrom(String resource) {
        return getBoolean(resource).fold(
                error -> {
                    logger.error("Received error response\n : {}", error.getEntity(String.class));
                    throw new RuntimeException("Error accessing " + resource);
                },
                Function.identity());
    }

    /**
     * Repeats the fold of getBooleanFrom for a long value read from agent-license-capacity.
     */
    public long getAgentLicenseCapacity() {
        final String resource = "agent-license-capacity";
        return getLong(resource).fold(
                error -> {
                    logger.error("Received error response\n : {}", error.getEntity(String.class));
                    throw new RuntimeException("Error accessing " + resource);
                },
                Function.identity()
        );
    }
}

/*
 * Queries the license backdoor endpoint for whether the license is valid, whether the agent limit
 * is exceeded and what the agent license capacity is. Each query unwraps an error-or-value result
 * from the inherited getters. A value is returned as it is, while an error response has its body
 * logged and is turned into a RuntimeException naming the resource.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServiceBackdoorClient extends RestClient {

    private static final Logger logger = LoggerFactory.getLogger(LicenseServiceBackdoorClient.class);

    public LicenseServiceBackdoorClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/backdoor/1/license");
    }

    public boolean isLicenseValid() {
        return getBooleanFrom("is-license-valid");
    }

    public boolean isAgentLimitExceeded() {
        return getBooleanFrom("is-agent-limit-exceeded");
    }

    /**
     * Shared by the two boolean queries, and getAgentLicenseCapacity repeats the same fold for a
     * long.
     */
    private boolean getBooleanFrom(String resource) {
        return getBoolean(resource)
                .fold(
                        error -> {
                            logger.error("Received error response\n : {}", error.getEntity(String.class));
                            throw new RuntimeException("Error accessing " + resource);
                        },
                        success -> success
                );
    }

    public long getAgentLicenseCapacity() {
        String resource = "agent-license-capacity";
        return getLong(resource)
                .fold(
                        error -> {
                            logger.error("Received error response\n : {}", error.getEntity(String.class));
                            throw new RuntimeException("Error accessing " + resource);
                        },
                        success -> success
                );
    }
}

/*
 * Records, clears and lists usage entries for canned responses through the backdoor under
 * /rest/backdoor/1. Every method returns the client's Either unchanged, except that getUsages maps
 * its right side, so a failed request surfaces as the ClientResponse on the left for the caller to
 * check.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.backdoor.model.CannedResponseUsageRequest;
import it.com.tormevex.servicedesk.backdoor.model.CannedResponseUsageResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CannedResponseUsagesBackdoorClient extends RestClient {
    private static final Logger LOG = LoggerFactory.getLogger(CannedResponseUsagesBackdoorClient.class);

    public CannedResponseUsagesBackdoorClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/backdoor/1");
    }

    /**
     * Stamps the usage with the local clock of the test JVM, not the server's, then defers to the
     * two-argument overload.
     */
    public Either<ClientResponse, Unit> track(long cannedResponseId) {
        long timestamp = System.currentTimeMillis();

        return track(cannedResponseId, timestamp);
    }

    /**
     * An explicit timestamp places usages at chosen times, e.g. track(5, 0L) records a usage of
     * response 5 at epoch zero.
     */
    public Either<ClientResponse, Unit> track(long cannedResponseId, long timestamp) {
        LOG.info("Tracking usage for canned response {} at {}", cannedResponseId, timestamp);

        CannedResponseUsageRequest request = new CannedResponseUsageRequest(cannedResponseId, timestamp);

        return postJSONNoResponse("cannedresponses/usages/track", request);
    }

    public Either<ClientResponse, Unit> clear(long cannedResponseId) {
        LOG.info("Removing usages for canned response {}", cannedResponseId);

        return deleteWithNoContentNoResponse("cannedresponses/usages/clear/" + cannedResponseId);
    }

    public Either<ClientResponse, List<CannedResponseUsageResponse.CannedResponseUsage>> getUsages(long cannedResponseId) {
        LOG.info("Removing usages for canned response {}", cannedResponseId);

        // On success the wrapper response is unwrapped to its usage list; on failure the left
        // ClientResponse passes through untouched.
        return getJSON("cannedresponses/usages/get/" + cannedResponseId, CannedResponseUsageResponse.class)
                .map(CannedResponseUsageResponse::getUsages);
    }
}

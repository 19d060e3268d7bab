/*
 * Queries the canned-response template backdoor for the deletion state and last-edit details of
 * one template id. Each call folds the client's Either result: errors are logged with the response
 * body and then turned into a fallback, false for the boolean checks and Option.none for the edit
 * details, so callers never see the error response itself.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

import io.atlassian.fugue.Option;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CannedResponseBackdoorClient extends RestClient {
    private static final Logger LOG = LoggerFactory.getLogger(CannedResponseBackdoorClient.class);

    public CannedResponseBackdoorClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/backdoor/1/cannedresponses/templates");
    }

    public boolean isSoftDeleted(long cannedResponseId) {
        return getBooleanFrom("issoftdeleted/" + cannedResponseId);
    }

    public boolean isHardDeleted(long cannedResponseId) {
        return getBooleanFrom("isharddeleted/" + cannedResponseId);
    }

    /**
     * An error and a missing value both come back as none; the right side is wrapped with
     * Option.some.
     */
    public Option<String> getLastEditedUserKey(long cannedResponseId) {
        String resource = "lastEditedUserKey/" + cannedResponseId;
        return getString(resource).fold(error -> {
            LOG.error("'{}' Received error response\n : {}", resource, error.getEntity(String.class));
            return Option.none();
        }, Option::some);
    }

    public Option<Long> getLastEditedDate(long cannedResponseId) {
        String resource = "lastEditedDate/" + cannedResponseId;
        return getLong(resource).fold(error -> {
            LOG.error("'{}' Received error response\n : {}", resource, error.getEntity(String.class));
            return Option.none();
        }, Option::some);
    }

    /**
     * Because an error maps to false, a false from isSoftDeleted or isHardDeleted can mean either
     * not deleted or a failed request; only the log tells them apart.
     */
    private boolean getBooleanFrom(final String resource) {
        return getBoolean(resource).fold(error -> {
            LOG.error("'{}' Received error response\n : {}", resource, error.getEntity(String.class));
            return false;
        }, Function.identity());
    }
}

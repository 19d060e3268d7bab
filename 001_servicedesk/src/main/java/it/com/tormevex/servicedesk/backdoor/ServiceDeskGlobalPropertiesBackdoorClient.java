/*
 * Reads, writes and resets global service desk properties through a backdoor REST resource, with
 * one property per sub-path, such as paging limits, email request modes and cache expiry. Each
 * public getter passes one of the parent's typed fetches (getLong, getString or getBoolean) into
 * the generic get helper, which unwraps the success value or logs the error body and throws.
 * Setters post the value as JSON through set. Resets send a DELETE through reset, which throws if
 * the server answers with an error.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceDeskGlobalPropertiesBackdoorClient extends RestClient
{
    /**
     * Records the server's error body before the helpers throw, so the failure reason appears in
     * test logs.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServiceDeskGlobalPropertiesBackdoorClient.class);
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/sdglobalproperties";

    public ServiceDeskGlobalPropertiesBackdoorClient(final JIRAEnvironmentData environmentData)
    {
        super(environmentData.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    /**
     * Typical getter: the method reference picks the parent's typed fetch, the string names the
     * expected type for the error message, and the last argument is the property sub-path.
     */
    public Long getCustomerPerPage()
    {
        return get(this::getLong, "a Long", "customersperpage");
    }

    public void setCustomerPerPage(final Long value)
    {
        set("/customersperpage", value);
    }

    public void resetCustomerPerPage()
    {
        reset("customersperpage");
    }

    public Long getCustomerMaximumPageRange()
    {
        return get(this::getLong, "a Long", "customersmaxpagerange");
    }

    public void setCustomerMaximumPageRange(final Long value)
    {
        set("customersmaxpagerange", value);
    }

    public void resetCustomerMaximumPageRange()
    {
        reset("customersmaxpagerange");
    }

    public Long getAgentPerPage()
    {
        return get(this::getLong, "a Long", "agentsperpage");
    }

    public void setAgentPerPage(final Long value)
    {
        set("agentsperpage", value);
    }

    public void resetAgentPerPage()
    {
        reset("agentsperpage");
    }

    public Long getAgentMaximumPageRange()
    {
        return get(this::getLong, "a Long", "agentsmaxpagerange");
    }

    public void setAgentMaximumPageRange(final Long value)
    {
        set("agentsmaxpagerange", value);
    }

    public void resetAgentMaximumPageRange()
    {
        reset("agentsmaxpagerange");
    }

    public String getEmailRequestsTrimmingMode()
    {
        return get(this::getString, "a String", "emailRequestsTrimmingMode");
    }

    public void setEmailRequestsTrimmingMode(String value)
    {
        set("emailRequestsTrimmingMode", value);
    }

    public void resetEmailRequestsTrimmingMode()
    {
        reset("emailRequestsTrimmingMode");
    }

    /**
     * Boolean getters return a primitive, so the Boolean produced by get is unboxed on return.
     */
    public boolean getEmailRequestsFormattingEnabled()
    {
        return get(this::getBoolean, "a Boolean", "emailRequestsFormattingEnabled");
    }

    public void setEmailRequestsFormattingEnabled(boolean value)
    {
        set("emailRequestsFormattingEnabled", value);
    }

    public void resetEmailRequestsFormattingEnabled()
    {
        reset("emailRequestsFormattingEnabled");
    }

    public boolean getOutsiderCommentsEnabled()
    {
        return get(this::getBoolean, "a Boolean", "outsiderCommentsEnabled");
    }

    public void resetOutsiderCommentsEnabled()
    {
        reset("outsiderCommentsEnabled");
    }

    public String getEmailRequestCreateCustomerMode()
    {
        return get(this::getString, "a String", "emailRequestCreateCustomerMode");
    }

    public void setEmailRequestCreateCustomerMode(String value)
    {
        set("emailRequestCreateCustomerMode", value);
    }

    public void resetEmailRequestCreateCustomerMode()
    {
        reset("emailRequestCreateCustomerMode");
    }

    public Long getQueueCountCacheExpiryMillis()
    {
        return get(this::getLong, "a Long", "queue-count-cache-expiry");
    }

    public void setQueueCountCacheExpiryMillis(Long value)
    {
        set("queue-count-cache-expiry", value);
    }

    public void resetQueueCountCacheExpiryMillis()
    {
        reset("queue-count-cache-expiry");
    }

    public Long getMaximumServiceDesksPerPage()
    {
        return get(this::getLong, "a Long", "maximum-service-desks-per-page");
    }

    public void setMaximumServiceDesksPerPage(Long value)
    {
        set("maximum-service-desks-per-page", value);
    }

    public void resetMaximumServiceDesksPerPage()
    {
        reset("maximum-service-desks-per-page");
    }

    public boolean getDismissAllMisconfigurationWarningsEnabled()
    {
        return get(this::getBoolean, "a Boolean", "dismissAllMisconfigurationWarningsEnabled");
    }

    public void resetDismissAllMisconfigurationWarningsEnabled()
    {
        reset("dismissAllMisconfigurationWarningsEnabled");
    }

    /**
     * Generic unwrap shared by every getter: it applies the fetch to the sub-path and returns the
     * Right value, or logs and throws on a Left error response. For example, getLong on
     * customersperpage yields the Long, while an error raises RuntimeException "received an error
     * response instead of a Long".
     */
    private <T> T get(final Function<String, Either<ClientResponse, T>> method, final String type, final String path)
    {
        return method.apply(path)
                .rightOr(err -> {
                    LOG.error("received an error response: {}", err.getEntity(String.class));
                    throw new RuntimeException(String.format("received an error response instead of %s", type));
                });
    }

    /**
     * Posts the value as the JSON body to the sub-path; nothing in this method inspects the
     * response.
     */
    private void set(final String path, final Object value)
    {
        postJSONNoResponse(path, value);
    }

    private void reset(final String path)
    {
        // left() projects the error side, so forEach runs the throwing lambda only when the DELETE
        // returned an error response; a success gives an empty projection and the method just
        // returns.
        deleteWithNoContentNoResponse(path).left().forEach(err -> {
            LOG.error("received an error response: {}", err.getEntity(String.class));
            throw new RuntimeException("received an error response");
        });
    }
}

/*
 * Reads, sets and resets global Service Desk settings held by the sdglobalproperties backdoor.
 * These settings are customers per page, the customer maximum page range, the email trimming mode
 * and the email formatting flag. Getters fold the Either result: on a left they log the error body
 * and throw RuntimeException, and on a right they pass the value through unchanged with
 * Functions.identity(). Reset methods send DELETE and raise only when an error comes back. Setters
 * post the value and do not examine any response.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.google.common.base.Functions;
import com.sun.jersey.api.client.ClientResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around global Service Desk properties
 */
public class ServiceDeskGlobalPropertiesBackdoorClient extends RestClient
{

    private static final Logger logger = LoggerFactory.getLogger(ServiceDeskGlobalPropertiesBackdoorClient.class);

    private static final String BACKDOOR_PATH = "/rest/backdoor/1/sdglobalproperties";

    public ServiceDeskGlobalPropertiesBackdoorClient(final JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }


    public Long getCustomerPerPage()
    {
        // The error branch reads the response body with getEntity(String.class) for the log before
        // throwing, so a failing test shows the server's message instead of carrying on with no
        // number.
        return getLong("/customersperpage").fold(
                error -> {
                    logger.error("Received error response\n : {}",error.getEntity(String.class));
                    throw new RuntimeException("Error returned instead of a number");
                },
                Functions.identity()
        );
    }

    public void setCustomerPerPage(Long value)
    {
        // The Long itself is the JSON body, e.g. 20.
        postJSONNoResponse("/customersperpage", value);
    }

    public void resetCustomerPerPage()
    {
        // left().foreach runs the lambda only for an error response, so a successful reset does
        // nothing further.
        deleteWithNoContent("/customersperpage").left().foreach(
                error -> {
                    logger.error("Received error response\n : {}",error.getEntity(String.class));
                    throw new RuntimeException("Error returned");
                }
        );
    }


    public Long getCustomerMaximumPageRange()
    {
        // Same fold pattern as getCustomerPerPage, against the customersmaxpagerange path.
        return getLong("/customersmaxpagerange").fold(
                error -> {
                    logger.error("Received error response\n : {}",error.getEntity(String.class));
                    throw new RuntimeException("Error returned instead of a number");
                },
                Functions.identity()
        );
    }

    public void setCustomerMaximumPageRange(Long value)
    {
        postJSONNoResponse("/customersmaxpagerange", value);
    }

    public void resetCustomerMaximumPageRange()
    {
        deleteWithNoContent("/customersmaxpagerange").left().foreach(
                error -> {
                    logger.error("Received error response\n : {}",error.getEntity(String.class));
                    throw new RuntimeException("Error returned");
                }
        );
    }

    public String getEmailRequestsTrimmingMode() {
        return getString("/emailRequestsTrimmingMode").fold(
                error -> {
                    logger.error("Received error response\n : {}",error.getEntity(String.class));
                    throw new RuntimeException("Error returned instead of a string");
                },
                Functions.identity()
        );
    }

    public boolean getEmailRequestsFormattingEnabled() {
        // The Boolean right value is unboxed into the primitive return.
        return getBoolean("/emailRequestsFormattingEnabled").fold(
                error -> {
                    logger.error("Received error response\n : {}",error.getEntity(String.class));
                    throw new RuntimeException("Error returned instead of a boolean");
                },
                Functions.identity()
        );
    }

    public void resetEmailFormatting() {
        // Deletes under the same path that getEmailRequestsFormattingEnabled reads, and raises
        // only when an error is returned.
        deleteWithNoContent("/emailRequestsFormattingEnabled").left().foreach(
                error -> {
                    logger.error("Received error response\n : {}",error.getEntity(String.class));
                    throw new RuntimeException("Error returned");
                }
        );
    }
}

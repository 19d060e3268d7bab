/*
 * Fetches one project's customer-channel configuration by issuing a GET for the project key under
 * the shared REST path and decoding the body into CustomerChannelsResponse.
 */
package it.com.tormevex.servicedesk.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.requestresponse.CustomerChannelsResponse;

public class CustomerChannelsClient extends RestClient
{
    private static String REST_PATH = "/rest/servicedesk/project-ui/1/customerchannels";

    public CustomerChannelsClient(final JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, CustomerChannelsResponse> getCustomerChannelsConfig(final String projectKey)
    {
        // The project key is joined into the path as given, with no encoding, so it must already
        // be URL-safe.
        return getJSON("/" + projectKey, CustomerChannelsResponse.class);
    }
}

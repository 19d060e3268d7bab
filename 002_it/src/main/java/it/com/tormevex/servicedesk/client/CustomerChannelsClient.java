/*
 * Reads a project's customer channel settings over REST, with every request rooted at the customer
 * channels path under the instance's base URL.
 */
package it.com.tormevex.servicedesk.client;

import com.atlassian.fugue.Either;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.requestresponse.CustomerChannelsResponse;

public class CustomerChannelsClient extends RestClient {
    private static String REST_PATH = "/rest/servicedesk/project-ui/1/customerchannels";

    public CustomerChannelsClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    /**
     * The project key becomes the next path segment, so key ABC requests .../customerchannels/ABC.
     * The result holds either the raw ClientResponse or the parsed CustomerChannelsResponse, as
     * getJSON decides.
     */
    public Either<ClientResponse, CustomerChannelsResponse> getCustomerChannelsConfig(String projectKey) {
        return getJSON("/" + projectKey, CustomerChannelsResponse.class);
    }
}

/*
 * Asks the service desk backdoor whether a project's service desk is accessible, answering with a
 * plain boolean.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.fugue.Either;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;

public class ServiceDeskBackdoorClient extends RestClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/servicedesk";

    public ServiceDeskBackdoorClient(final JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public boolean isServiceDeskAccessible(String projectKey) {
        Either<ClientResponse, Boolean> result = getBoolean("/accessible/" + projectKey);
        // An error response falls back to false, so callers cannot tell an inaccessible desk from
        // a failed call.
        return result.right().getOrElse(false);
    }
}

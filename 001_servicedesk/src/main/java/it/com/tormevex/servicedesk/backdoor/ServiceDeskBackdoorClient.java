/*
 * Test client that asks the service desk backdoor REST resource whether a project's service desk
 * is accessible. It builds each request from the JIRA environment's base URL plus the backdoor
 * path.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

public class ServiceDeskBackdoorClient extends RestClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/servicedesk";

    public ServiceDeskBackdoorClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public boolean isServiceDeskAccessible(String pkey)
    {
        Either<ClientResponse, Boolean> result = getBoolean("/accessible/" + pkey);
        // Any error response (the left side) is collapsed to false, so callers cannot tell an
        // inaccessible desk from a failed request.
        return result.right().getOrElse(false);
    }
}

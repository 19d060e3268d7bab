// Product test framework (own code): client of the service desk's version information.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.ServiceDeskInfoResponse;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;

/**
 * The base path already ends at the info resource, so the only request uses an empty relative
 * path.
 */
public class ServiceDeskInfoClient extends RestClient {
    public ServiceDeskInfoClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk/info");
    }

    /**
     * getJSON with "" targets the info path itself. The left type is ClientResponse and the right
     * type is the parsed info.
     */
    public Either<ClientResponse, ServiceDeskInfoResponse> getSDInfo() {
        return getJSON("", ServiceDeskInfoResponse.class);
    }
}

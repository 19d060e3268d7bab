/*
 * Posts browser analytics events to the analytics REST API rooted at the environment's base URL.
 */
package it.com.tormevex.servicedesk.client.analytics;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.client.analytics.request.BrowserEventBean;

/**
 * Test client for the Atlassian Analytics REST Api.
 */
@SuppressWarnings ("UnusedDeclaration")
public class AtlassianAnalyticsClient extends RestClient
{
    private static final String REST_PATH = "/rest/analytics/1.0";

    public AtlassianAnalyticsClient(JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    // The events are copied into a list and sent as one JSON array; calling with no events posts
    // an empty array, and no response body is read.
    public void postAnalyticsEvents(BrowserEventBean... events)
    {
        postJSONNoResponse("/publish/bulk", Lists.newArrayList(events));
    }
}

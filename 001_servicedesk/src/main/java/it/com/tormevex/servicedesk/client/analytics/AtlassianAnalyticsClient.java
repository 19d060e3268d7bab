/*
 * Sends browser analytics events to the analytics REST resource in a single bulk call to
 * "/publish/bulk". The varargs beans are copied into a list, which becomes the posted body, so
 * calling it with no beans posts an empty list. postJSONNoResponse returns nothing to the caller.
 */
package it.com.tormevex.servicedesk.client.analytics;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.client.analytics.request.BrowserEventBean;

public class AtlassianAnalyticsClient extends RestClient
{
    private static final String REST_PATH = "/rest/analytics/1.0";

    public AtlassianAnalyticsClient(JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public void postAnalyticsEvents(BrowserEventBean ... beans)
    {
        postJSONNoResponse("/publish/bulk", Lists.newArrayList(beans));
    }

}

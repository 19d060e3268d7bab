/*
 * Drives a server-side listener for SLA threshold events. startListening begins capture,
 * fetchCaughtEvents reads what has been caught so far, and stopListeningAndFetchCaughtEvents ends
 * capture and returns the events in one POST. Each private helper returns the sub-path that is
 * appended to the listening base path.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;

import it.com.tormevex.servicedesk.backdoor.model.SlaThresholdEventsResponse;

public class SlaThresholdEventsBackdoorClient extends com.atlassian.servicedesk.webtest.fixtures.RestClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/sla/threshold/events/listening";

    public SlaThresholdEventsBackdoorClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    private String startListeningResource()
    {
        return "/start";
    }

    private String stopListeningResource()
    {
        return "/stop";
    }

    private String fetchEventsResource()
    {
        return "/fetchEvents";
    }

    private String invocationTimeResource(String issueId)
    {
        // issueId is concatenated into the query string as is, giving for example
        // /invocationTime?issueId=10001.
        return "/invocationTime?issueId=" + issueId;
    }

    public void startListening()
    {
        postJSONNoContentNoResponse(startListeningResource());
    }

    public SlaThresholdEventsResponse stopListeningAndFetchCaughtEvents()
    {
        // Posts an empty string body; the OK result is deserialized into the events response
        // model.
        return postJSONOKResult(stopListeningResource(), "", SlaThresholdEventsResponse.class);
    }

    public SlaThresholdEventsResponse fetchCaughtEvents()
    {
        return getJSONOKResult(fetchEventsResource(), SlaThresholdEventsResponse.class);
    }

    public long getInvocationTime(String issueId)
    {
        // The Long read from the JSON result is unboxed to the primitive return type.
        return getJSONOKResult(invocationTimeResource(issueId), Long.class);
    }
}

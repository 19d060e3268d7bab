/*
 * Controls SLA threshold event capture on the server. startListening begins recording,
 * fetchCaughtEvents reads what has been caught so far, and stopListeningAndFetchCaughtEvents ends
 * recording and returns the events in one POST. The private resource helpers give paths relative
 * to the listening backdoor root.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;

import it.com.tormevex.servicedesk.backdoor.model.SlaThresholdEventsResponse;

public class SlaThresholdEventsBackdoorClient extends RestClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/sla/threshold/events/listening";

    public SlaThresholdEventsBackdoorClient(final JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    private String startListeningResource() { return "/start"; }

    private String stopListeningResource() { return "/stop"; }

    private String fetchEventsResource() { return "/fetchEvents"; }

    /**
     * The issue id goes straight into the query string, e.g. 10001 gives
     * /invocationTime?issueId=10001.
     */
    private String invocationTimeResource(String issueId) { return "/invocationTime?issueId=" + issueId; }

    public void startListening()
    {
        postJSONNoContentNoResponse(startListeningResource());
    }


    public SlaThresholdEventsResponse stopListeningAndFetchCaughtEvents()
    {
        // Posts an empty string as the body and reads the caught events from the response.
        return postJSONOKResult(stopListeningResource(), "", SlaThresholdEventsResponse.class);
    }

    public SlaThresholdEventsResponse fetchCaughtEvents()
    {
        return getJSONOKResult(fetchEventsResource(), SlaThresholdEventsResponse.class);
    }

    public long getInvocationTime(String issueId) {
        // The Long result is unboxed into the primitive return.
        return getJSONOKResult(invocationTimeResource(issueId), Long.class);
    }
}

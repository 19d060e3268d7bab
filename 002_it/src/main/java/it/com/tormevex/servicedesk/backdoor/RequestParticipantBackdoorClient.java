/*
 * Adapts RequestParticipantsClientWrapper to the webtests JIRAEnvironmentData by passing only the
 * environment's base URL to the superclass.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClientWrapper;

public class RequestParticipantBackdoorClient extends RequestParticipantsClientWrapper
{
    public RequestParticipantBackdoorClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData.getBaseUrl());
    }
}

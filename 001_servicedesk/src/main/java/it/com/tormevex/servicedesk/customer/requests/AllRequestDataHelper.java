/*
 * Creates Service Desk customer requests for test setup. Each setup method builds one request
 * description per loop pass and sends it through the portal request backdoor client, which returns
 * the new issue key. Both clients are built once from the same environment data and reused for
 * every call. The participant variant chains the two clients, feeding each returned key into the
 * participants client.
 */
package it.com.tormevex.servicedesk.customer.requests;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.google.common.collect.Lists;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.PortalRequestBackdoorClient;

import java.util.List;

class AllRequestDataHelper {

    private PortalRequestBackdoorClient portalRequestBackdoorClient;

    private RequestParticipantsClient requestParticipantsClient;


    public AllRequestDataHelper(JIRAEnvironmentData data) {
        this.portalRequestBackdoorClient = new PortalRequestBackdoorClient(data);
        this.requestParticipantsClient = new RequestParticipantsClient(data);
    }

    /**
     * A count of zero or less skips the loop and creates nothing. Summary and description reuse
     * the loop index, so a count of 3 yields "help summary 0" through "help summary 2".
     */
    public void setupITHelpRequest(int numbOfRequest, String reporter) {
        for (int i = 0; i < numbOfRequest; i++) {
            GetITHelpRequestCreateData request = new GetITHelpRequestCreateData(reporter, "help summary " + i, "help summary " + i);
            createRequest(request);
        }
    }

    public void setupNewAccountRequestType(int numbOfRequest, String reporter) {
        for (int i = 0; i < numbOfRequest; i++) {
            NewAccountRequestCreateData request = new NewAccountRequestCreateData(reporter, "new account " + i, "new account " + i, "10414");
            createRequest(request);
        }
    }

    public void setupItHelpRequestWithParticipant(int numbOfRequest, String reporter, String participant) {
        for (int i = 0; i < numbOfRequest; i++) {
            GetITHelpRequestCreateData request = new GetITHelpRequestCreateData(reporter, "help summary " + i, "help summary " + i);
            // The returned key is the only link to the new issue, so the participant step has to
            // come after creation.
            String issueKey = createRequest(request);
            addParticipantToRequest(participant, issueKey);
        }
    }

    private String createRequest(RequestCreateData createData) {
        return portalRequestBackdoorClient.createRequestJava(
                createData.getReporter(),
                createData.getPortalId(),
                createData.getRequestTypeId(),
                createData.getRequestParams());

    }

    private void addParticipantToRequest(String user, String issueKey) {
        List<String> list = Lists.newArrayList(user);
        // Sets the acting credentials on every call, before the participants are written, so each
        // write runs as that user.
        requestParticipantsClient.as("powerad", Option.some("powerad"));
        requestParticipantsClient.setRequestParticipants(list, issueKey);
    }

}

/*
 * Creates portal requests for tests through backdoor clients. Each setup method loops
 * numbOfRequest times, builds a RequestCreateData whose text ends in the loop index, and hands it
 * to createRequest. createRequest forwards the reporter, portal id, request type id and field map
 * to the portal request client and returns the new issue key. The participant variant then uses
 * that key to add one participant through the participant client. Both clients are built from the
 * same environment data in the constructor.
 */
package it.com.tormevex.servicedesk.customer.requests;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.backdoor.PortalRequestBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.RequestParticipantBackdoorClient;

import java.util.List;

class AllRequestDataHelper {
    private PortalRequestBackdoorClient portalRequestBackdoorClient;
    private RequestParticipantBackdoorClient requestParticipantBackdoorClient;

    public AllRequestDataHelper(JIRAEnvironmentData data) {
        this.portalRequestBackdoorClient = new PortalRequestBackdoorClient(data);
        this.requestParticipantBackdoorClient = new RequestParticipantBackdoorClient(data);
    }

    /**
     * Summary and description get the same text, so a count of 3 gives "help summary 0", "help
     * summary 1" and "help summary 2"; a count of zero or less creates nothing.
     */
    public void setupITHelpRequest(int numbOfRequest, String reporter, int requestTypeId) {
        for (int i = 0; i < numbOfRequest; i++) {
            GetITHelpRequestCreateData request = new GetITHelpRequestCreateData(requestTypeId, reporter, "help summary " + i, "help summary " + i);
            createRequest(request);
        }
    }

    public void setupNewAccountRequestType(int numbOfRequest, String reporter, int requestTypeId) {
        for (int i = 0; i < numbOfRequest; i++) {
            // Every request gets the same fixed components value, sent as-is under the
            // "components" field.
            NewAccountRequestCreateData request = new NewAccountRequestCreateData(requestTypeId, reporter, "new account " + i, "new account " + i, "10414");
            createRequest(request);
        }
    }

    public void setupItHelpRequestWithParticipant(int numbOfRequest, int requestTypeId, String reporter, String participant) {
        for (int i = 0; i < numbOfRequest; i++) {
            GetITHelpRequestCreateData request = new GetITHelpRequestCreateData(requestTypeId, reporter, "help summary " + i, "help summary " + i);
            // The participant can only be attached once the request exists, so this step needs the
            // key that comes back from the create call.
            String issueKey = createRequest(request);
            addParticipantToRequest(participant, issueKey);
        }
    }

    private String createRequest(RequestCreateData createData) {
        return portalRequestBackdoorClient.createRequestJava(createData.getReporter(),
                createData.getPortalId(),
                createData.getRequestTypeId(), createData.getRequestParams());
    }

    private void addParticipantToRequest(String user, String issueKey) {
        List<String> list = Lists.newArrayList(user);
        // The single user is wrapped in a list, and the same fixed value is passed as the first
        // two arguments on every call.
        requestParticipantBackdoorClient.setRequestParticipantsJava("powerad", "powerad", list, issueKey);
    }
}

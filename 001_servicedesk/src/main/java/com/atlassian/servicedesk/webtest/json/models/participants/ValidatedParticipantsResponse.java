// Product test framework (own code): the participants a request may take and those it may not.
package com.atlassian.servicedesk.webtest.json.models.participants;

import java.util.List;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ValidatedParticipantsResponse {
    private List<ValidatedParticipantResponse> validParticipants;
    private List<ValidatedParticipantResponse> invalidParticipants;

    public List<ValidatedParticipantResponse> getValidParticipants() { return validParticipants; }
    public List<ValidatedParticipantResponse> getInvalidParticipants() { return invalidParticipants; }
}

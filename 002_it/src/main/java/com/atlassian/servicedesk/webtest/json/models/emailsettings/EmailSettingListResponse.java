// Product test framework (own code): a project's email channels as the email resource lists them.
package com.atlassian.servicedesk.webtest.json.models.emailsettings;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailSettingListResponse {
    private List<HandlerDetailResponse> incomingEmails = new ArrayList<>();

    public List<HandlerDetailResponse> getIncomingEmails() { return incomingEmails; }
    public void setIncomingEmails(List<HandlerDetailResponse> incomingEmails) { this.incomingEmails = incomingEmails; }
}

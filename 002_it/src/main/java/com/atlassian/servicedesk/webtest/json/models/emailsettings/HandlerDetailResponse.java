// Product test framework (own code): one email channel (handler) of a project as the email resource answers it.
package com.atlassian.servicedesk.webtest.json.models.emailsettings;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HandlerDetailResponse {
    private long id;
    private String emailAddress;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
}

// Product test framework (own code): the new address and request type of an existing email channel.
package com.atlassian.servicedesk.webtest.json.models.emailsettings;

public class UpdateEmailSettingRequest {
    private long id;
    private String emailAddress;
    private long requestTypeId;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    public long getRequestTypeId() { return requestTypeId; }
    public void setRequestTypeId(long requestTypeId) { this.requestTypeId = requestTypeId; }
}

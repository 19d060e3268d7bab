// Product test framework (own code): one user the participant picker offers.
package com.atlassian.servicedesk.webtest.json.models;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class PickerServiceDeskUserValue {
    private String id;
    private String displayName;
    private String emailAddress;

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getEmailAddress() { return emailAddress; }

    @Override
    public String toString() { return id + " (" + displayName + ", " + emailAddress + ")"; }
}

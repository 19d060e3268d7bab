// Product test framework (own code): a project's email settings page: its channels and whether it has a request type fit for email.
package com.atlassian.servicedesk.webtest.json.models.emailsettings;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailPageResponse extends EmailSettingListResponse {
    private boolean hasValidRequestType;

    public boolean isHasValidRequestType() { return hasValidRequestType; }
    public void setHasValidRequestType(boolean hasValidRequestType) { this.hasValidRequestType = hasValidRequestType; }
}

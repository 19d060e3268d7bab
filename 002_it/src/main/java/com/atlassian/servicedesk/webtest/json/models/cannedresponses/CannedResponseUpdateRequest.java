// Product test framework (own code): body of a request updating a canned response.
package com.atlassian.servicedesk.webtest.json.models.cannedresponses;

public class CannedResponseUpdateRequest {
    private final long id;
    private final String title;
    private final String text;
    private final Boolean enabled;

    public CannedResponseUpdateRequest(long id, String title, String text, Boolean enabled) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.enabled = enabled;
    }

    public long getId() { return id; }
    public String getTitle() { return title; }
    public String getText() { return text; }
    public Boolean getEnabled() { return enabled; }
}

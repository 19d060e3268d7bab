// Product test framework (own code): body of a request creating a canned response.
package com.atlassian.servicedesk.webtest.json.models.cannedresponses;

public class CannedResponseCreateRequest {
    private final String title;
    private final String text;

    public CannedResponseCreateRequest(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() { return title; }
    public String getText() { return text; }
}

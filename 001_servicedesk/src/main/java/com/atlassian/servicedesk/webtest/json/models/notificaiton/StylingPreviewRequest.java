// Product test framework (own code): the email styling (HTML and plain-text templates, CSS) to render as a preview for a project.
package com.atlassian.servicedesk.webtest.json.models.notificaiton;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StylingPreviewRequest {
    private final String htmlTemplate;
    private final String plainTextTemplate;
    private final String css;
    private final String projectKey;
    private final boolean html;
    private final Locale locale;

    public StylingPreviewRequest(String htmlTemplate, String plainTextTemplate, String css, String projectKey, boolean html, Locale locale) {
        this.htmlTemplate = htmlTemplate;
        this.plainTextTemplate = plainTextTemplate;
        this.css = css;
        this.projectKey = projectKey;
        this.html = html;
        this.locale = locale;
    }
}

// Product test framework (own code): the email styling and subject to send as a test email for a project.
package com.atlassian.servicedesk.webtest.json.models.notificaiton;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * The class has no getters, so field visibility ANY is what lets Jackson serialise the private
 * final fields. Each field name becomes a JSON key.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StylingSendingTestEmailRequest {
    private final String htmlTemplate;
    private final String plainTextTemplate;
    private final String css;
    /**
     * Unlike the styling preview request, this one carries a subject template because an actual
     * email is sent.
     */
    private final String subjectTemplate;
    private final String projectKey;
    private final boolean html;
    private final Locale locale;

    /**
     * Stores every argument as given with no checks, so nulls reach the JSON unchanged.
     */
    public StylingSendingTestEmailRequest(String htmlTemplate, String plainTextTemplate, String css, String subjectTemplate, String projectKey, boolean html, Locale locale) {
        this.htmlTemplate = htmlTemplate;
        this.plainTextTemplate = plainTextTemplate;
        this.css = css;
        this.subjectTemplate = subjectTemplate;
        this.projectKey = projectKey;
        this.html = html;
        this.locale = locale;
    }
}

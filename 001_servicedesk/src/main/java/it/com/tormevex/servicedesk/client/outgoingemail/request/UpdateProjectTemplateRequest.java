/*
 * Holds the four parts of a project email template (subject, HTML body, CSS and plain-text body)
 * as a JSON body, each as a string-to-string map so several variants of one part travel together.
 */
package it.com.tormevex.servicedesk.client.outgoingemail.request;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class UpdateProjectTemplateRequest {

    private final Map<String, String> emailSubject;
    private final Map<String, String> htmlTemplate;
    private final Map<String, String> css;
    private final Map<String, String> plainTextTemplate;


    /**
     * The maps are stored as given, with no copy or null check, so a caller that changes a map
     * before sending changes what is serialised.
     */
    public UpdateProjectTemplateRequest(Map<String, String> emailSubject, Map<String, String> htmlTemplate, Map<String, String> css, Map<String, String> plainTextTemplate) {
        this.emailSubject = emailSubject;
        this.htmlTemplate = htmlTemplate;
        this.css = css;
        this.plainTextTemplate = plainTextTemplate;
    }

    public Map<String, String> getEmailSubject() {
        return emailSubject;
    }

    public Map<String, String> getHtmlTemplate() {
        return htmlTemplate;
    }

    public Map<String, String> getCss() {
        return css;
    }

    public Map<String, String> getPlainTextTemplate() {
        return plainTextTemplate;
    }
}

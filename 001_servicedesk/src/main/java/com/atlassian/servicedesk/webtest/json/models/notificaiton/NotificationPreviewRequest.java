// Product test framework (own code): a notification template to render as a preview, with its format, locale, contexts and project.
package com.atlassian.servicedesk.webtest.json.models.notificaiton;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class NotificationPreviewRequest {
    private final String template;
    private final String format;
    private final String locale;
    private final Set<String> notificationContexts;
    private final String projectKey;

    public NotificationPreviewRequest(String template, String format, String locale, Set<String> notificationContexts, String projectKey) {
        this.template = template;
        this.format = format;
        this.locale = locale;
        this.notificationContexts = notificationContexts;
        this.projectKey = projectKey;
    }
}

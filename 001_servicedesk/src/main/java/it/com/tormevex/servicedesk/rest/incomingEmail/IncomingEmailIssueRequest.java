/*
 * Carries the data of an email that should open a new issue: the sender, To, Cc and Bcc lists,
 * subject, plain and HTML bodies, an optional attachment, the project and the mail server. All
 * fields are final and set once by the constructor, and Jackson auto-detection exposes them
 * through the getters. The test builds it in getEmailIssueRequestParams and passes it to
 * createIssueViaEmail.
 */
package it.com.tormevex.servicedesk.rest.incomingEmail;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class IncomingEmailIssueRequest {
    private final Long projectId;
    private final String from;
    private final List<String> ccs;
    private final List<String> bcc;
    private final List<String> to;
    private final String subject;
    private final String body;
    private final String bodyHtml;
    private final IncomingEmailAttachment attachment;
    private final Long mailServerId ;

    /**
     * The lists are stored as passed, without copying, so later changes by the caller show through
     * the getters.
     */
    public IncomingEmailIssueRequest(Long projectId, String from, List<String> ccs, List<String> bcc, List<String> to, String subject, String body, String bodyHtml, IncomingEmailAttachment attachment, Long mailServerId) {
        this.projectId = projectId;
        this.from = from;
        this.ccs = ccs;
        this.bcc = bcc;
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.bodyHtml = bodyHtml;
        this.attachment = attachment;
        this.mailServerId = mailServerId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getFrom() {
        return from;
    }

    public List<String> getCcs() {
        return ccs;
    }

    public List<String> getBcc() {
        return bcc;
    }

    public List<String> getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public IncomingEmailAttachment getAttachment() {
        return attachment;
    }

    public Long getMailServerId() {
        return mailServerId;
    }
}

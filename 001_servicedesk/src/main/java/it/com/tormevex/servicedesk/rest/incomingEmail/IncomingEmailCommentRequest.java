/*
 * Carries the data of an email that comments on an existing issue: the sender, one To address with
 * its recipient type, the Cc list, subject, plain and HTML bodies, an optional attachment, the
 * project, the mail server and the issue key. The test builds it in
 * getEmailCommentIssueRequestParams and sends it through commentIssueViaEmail.
 */
package it.com.tormevex.servicedesk.rest.incomingEmail;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class IncomingEmailCommentRequest {
    private Long projectId;
    private String from;
    private String to;
    /**
     * The only constructor assigns ccs from its argument, so this empty default is always
     * replaced, and a null argument leaves null here.
     */
    private List<String> ccs = Collections.emptyList();
    /**
     * The test passes "to", with the service desk address in the to field.
     */
    private String recipientType;
    private String subject;
    private String body;
    private String bodyHtml;
    private IncomingEmailAttachment attachment;
    private Long mailServerId;
    /**
     * Key of the issue the comment is added to; the test also puts it in the subject.
     */
    private String issueKey;

    public IncomingEmailCommentRequest(Long projectId, String from, String to, List<String> ccs, String recipientType, String subject, String body, String bodyHtml, IncomingEmailAttachment attachment, Long mailServerId, String issueKey) {
        this.projectId = projectId;
        this.from = from;
        this.to = to;
        this.ccs = ccs;
        this.recipientType = recipientType;
        this.subject = subject;
        this.body = body;
        this.bodyHtml = bodyHtml;
        this.attachment = attachment;
        this.mailServerId = mailServerId;
        this.issueKey = issueKey;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public List<String> getCcs() {
        return ccs;
    }

    public String getRecipientType() {
        return recipientType;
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

    public String getIssueKey() {
        return issueKey;
    }
}

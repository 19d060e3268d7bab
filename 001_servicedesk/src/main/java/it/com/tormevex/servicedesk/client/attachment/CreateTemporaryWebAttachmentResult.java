package it.com.tormevex.servicedesk.client.attachment;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Representing the information received from the {@link com.atlassian.servicedesk.webtest.fixtures.RestClient} when a temporary
 * web attachment is created
 */
@JsonAutoDetect
class CreateTemporaryWebAttachmentResult {

    private List<TemporaryWebAttachment> temporaryAttachments;

    public void setTemporaryAttachments(List<TemporaryWebAttachment> temporaryAttachments) {
        this.temporaryAttachments = temporaryAttachments;
    }

    List<TemporaryWebAttachment> getTemporaryAttachments() {
        return temporaryAttachments;
    }
}

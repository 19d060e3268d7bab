// Own model: the attachments the customer portal created from temporary uploads.
package it.com.tormevex.servicedesk.client.attachment;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachmentCreateResult {
    private List<Attachment> attachments;

    public List<Attachment> getAttachments() { return attachments; }
    public void setAttachments(List<Attachment> attachments) { this.attachments = attachments; }
}

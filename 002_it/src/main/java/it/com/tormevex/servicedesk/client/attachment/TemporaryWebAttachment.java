package it.com.tormevex.servicedesk.client.attachment;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Represents a single entry in the response to the request to create a temporary attachment.
 */
@JsonAutoDetect
@JsonIgnoreProperties (ignoreUnknown = true)
class TemporaryWebAttachment
{

    // Kept as an opaque String and sent back unchanged in temporaryAttachmentIds when attaching to
    // a request.
    private String temporaryAttachmentId;

    public void setTemporaryAttachmentId(String temporaryAttachmentId) {
        this.temporaryAttachmentId = temporaryAttachmentId;
    }

    String getTemporaryAttachmentId()
    {
        return temporaryAttachmentId;
    }
}

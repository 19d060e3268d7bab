/*
 * Holds the list of temporary attachments decoded from an upload response; the package-private
 * getter lets AttachmentClient map each entry to its temporary attachment id.
 */
package it.com.tormevex.servicedesk.client.attachment;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Represents the successful creation of a multiple temporary attachments.
 */
@JsonAutoDetect
class CreateTemporaryWebAttachmentResult
{

    private List<TemporaryWebAttachment> temporaryAttachments;

    public void setTemporaryAttachments(List<TemporaryWebAttachment> temporaryAttachments)
    {
        this.temporaryAttachments = temporaryAttachments;
    }

    List<TemporaryWebAttachment> getTemporaryAttachments() {
        return temporaryAttachments;
    }
}

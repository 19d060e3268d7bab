/*
 * Binds one entry of the temporary upload reply, keeping only its temporary id and ignoring other
 * fields.
 */
package it.com.tormevex.servicedesk.client.attachment;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Representing the partial information included in a temporary web attachment
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
class TemporaryWebAttachment {

    /**
     * These ids are collected and sent back when attaching files to a request.
     */
    private String temporaryAttachmentId;

    public void setTemporaryAttachmentId(final String temporaryAttachmentId) {
        this.temporaryAttachmentId = temporaryAttachmentId;
    }

    String getTemporaryAttachmentId() {
        return temporaryAttachmentId;
    }
}

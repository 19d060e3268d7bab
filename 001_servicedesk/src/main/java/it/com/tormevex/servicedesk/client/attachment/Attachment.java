/*
 * Holds the part of an attachment response that is read back: the file name and its links. Unknown
 * JSON properties are ignored, so a response with extra fields still binds.
 */
package it.com.tormevex.servicedesk.client.attachment;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A representation of the partial information which comprises an attachment in its response form
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment
{
    private String filename;

    /**
     * The response key "_links" binds to this field, which is where the attachment's REST URI is
     * read from.
     */
    @JsonProperty("_links")
    private AttachmentLink links;

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public String getFilename()
    {
        return filename;
    }

    public AttachmentLink getLinks()
    {
        return links;
    }

    public void setLinks(AttachmentLink links)
    {
        this.links = links;
    }
}

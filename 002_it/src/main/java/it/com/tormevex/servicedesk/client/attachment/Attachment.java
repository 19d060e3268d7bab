/*
 * Holds one attachment from a JSON response, its filename and its links, with unknown JSON
 * properties ignored so extra fields in the response do not stop deserialization.
 */
package it.com.tormevex.servicedesk.client.attachment;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Represents an attachment that was successfully added to an issue.
 */
@JsonAutoDetect
@JsonIgnoreProperties (ignoreUnknown = true)
public class Attachment
{

    private String filename;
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
}

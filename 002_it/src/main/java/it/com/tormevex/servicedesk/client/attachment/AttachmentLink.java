/*
 * Holds the two URIs a JSON response gives for an attachment, the jiraRest link and the content
 * link, filled through setters; unknown JSON properties in the response are ignored.
 */
package it.com.tormevex.servicedesk.client.attachment;

import java.net.URI;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Represents links to the contents of the attachment.
 */
@JsonAutoDetect
@JsonIgnoreProperties (ignoreUnknown = true)
public class AttachmentLink {

    private URI jiraRest;
    private URI content;

    public void setJiraRest(URI jiraRest)
    {
        this.jiraRest = jiraRest;
    }

    public void setContent(URI content)
    {
        this.content = content;
    }

    public URI getJiraRest()
    {
        return jiraRest;
    }

    public URI getContent()
    {
        return content;
    }
}

package it.com.tormevex.servicedesk.client.attachment;

import java.net.URI;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A representation of the partial information which comprises the links an attachment has in its response form
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachmentLink
{
    private java.net.URI jiraRest;
    private java.net.URI content;

    public void setJiraRest(final URI jiraRest)
    {
        this.jiraRest = jiraRest;
    }

    public void setContent(final URI content)
    {
        this.content = content;
    }

    public java.net.URI getJiraRest()
    {
        return jiraRest;
    }

    public java.net.URI getContent()
    {
        return content;
    }
}

/*
 * Request body holding one timestamp for an undo call; the annotated constructor is the Jackson
 * creator that maps the JSON key timestamp onto a public final field.
 */
package it.com.tormevex.servicedesk.client.group.models;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class UndoOperationsRequest
{
    public final long timestamp;

    public UndoOperationsRequest(
            @JsonProperty("timestamp") long timestamp)
    {
        this.timestamp = timestamp;
    }
}

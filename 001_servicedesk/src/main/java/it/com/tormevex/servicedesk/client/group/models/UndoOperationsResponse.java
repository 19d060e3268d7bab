/*
 * Response of an undo call, which Jackson reads through the annotated constructor into a public
 * final array of request type groups under the key affectedGroups, ignoring any other keys.
 */
package it.com.tormevex.servicedesk.client.group.models;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class UndoOperationsResponse
{
    public final RequestTypeGroupDTO[] affectedGroups;

    public UndoOperationsResponse(
            @JsonProperty("affectedGroups") RequestTypeGroupDTO[] affectedGroups
    )
    {
        this.affectedGroups = affectedGroups;
    }
}

/*
 * Request body for a bulk update of request type groups, which Jackson serializes from its three
 * public fields: id, deleted and order.
 */
package it.com.tormevex.servicedesk.client.group.models;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class BulkUpdateRequestTypeGroupRequest
{
    @JsonProperty public String id;
    @JsonProperty public int[] deleted;
    @JsonProperty public int[] order;
}

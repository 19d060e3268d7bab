/*
 * Immutable model of the queue settings returned by
 * QueueSettingsClient.getCustomQueueSettingsForProject. Jackson builds it through the @JsonCreator
 * constructor from the "queueCount" and "_links" keys, and passes null for either key that is
 * missing from the JSON.
 */
package it.com.tormevex.servicedesk.client.admin.response;

import com.atlassian.servicedesk.webtest.json.models.issue.self.SelfLinkRestResponse;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class QueueSettingsResponse
{
    private final QueueCountResponse queueCount;
    private final SelfLinkRestResponse _links;

    @JsonCreator
    public QueueSettingsResponse(
            @JsonProperty("queueCount")
            QueueCountResponse queueCount,
            @JsonProperty("_links")
            SelfLinkRestResponse _links
    )
    {

        this.queueCount = queueCount;
        this._links = _links;
    }

    public QueueCountResponse getQueueCount()
    {
        return queueCount;
    }

    /**
     * The getter keeps the underscore so that its bean property name matches the "_links" JSON
     * key.
     */
    public SelfLinkRestResponse get_links()
    {
        return _links;
    }
}

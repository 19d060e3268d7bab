/*
 * Wraps the list of SlaThresholdEventResponse entries under an "events" key; the list is null
 * until set or decoded.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class SlaThresholdEventsResponse
{
    private List<SlaThresholdEventResponse> events;

    public List<SlaThresholdEventResponse> getEvents()
    {
        return events;
    }

    public void setEvents(final List<SlaThresholdEventResponse> events)
    {
        this.events = events;
    }
}

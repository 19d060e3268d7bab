/*
 * Wraps the list of SLA threshold events under an events property; the list stays null if the JSON
 * omits it.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class SlaThresholdEventsResponse {
    private List<SlaThresholdEventResponse> events;

    public List<SlaThresholdEventResponse> getEvents() {
        return events;
    }

    public void setEvents(List<SlaThresholdEventResponse> events) {
        this.events = events;
    }
}

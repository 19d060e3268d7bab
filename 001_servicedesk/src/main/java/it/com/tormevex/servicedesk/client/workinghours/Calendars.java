/*
 * Holder Jackson fills from a calendar list response's calendars field.
 */
package it.com.tormevex.servicedesk.client.workinghours;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Calendars
{
    @JsonProperty
    public List<Calendar> calendars;
}

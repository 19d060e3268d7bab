/*
 * Jackson target for the formatting reply, reading the flag as a string.
 */
package it.com.tormevex.servicedesk.client.admin;

import org.codehaus.jackson.annotate.JsonProperty;

public class SetFormattingEnabledResponse
{
    @JsonProperty
    public String formattingEnabled;
}

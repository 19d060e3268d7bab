package it.com.tormevex.servicedesk.client.admin;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Response for Setting email formatting REST API
 */
public class SetFormattingEnabledResponse
{
    /**
     * Read as a String, although the request sends a boolean.
     */
    @JsonProperty
    public String  formattingEnabled;
}

package it.com.tormevex.servicedesk.client.admin;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Response for Setting email mode REST API
 */
public class SetTrimmingModeResponse
{
    /**
     * Jackson fills this from the "emailTrimmingMode" key of the response body.
     */
    @JsonProperty
    public String  emailTrimmingMode;
}

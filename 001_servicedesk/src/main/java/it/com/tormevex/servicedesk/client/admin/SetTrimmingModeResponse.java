/*
 * Jackson target for the trimming reply, holding the mode as a string.
 */
package it.com.tormevex.servicedesk.client.admin;

import org.codehaus.jackson.annotate.JsonProperty;

public class SetTrimmingModeResponse
{
    @JsonProperty
    public String emailTrimmingMode;
}

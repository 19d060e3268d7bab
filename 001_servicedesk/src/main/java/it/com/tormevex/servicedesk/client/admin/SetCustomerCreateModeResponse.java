/*
 * Jackson target for the customer-creation reply, holding the mode as a string.
 */
package it.com.tormevex.servicedesk.client.admin;

import org.codehaus.jackson.annotate.JsonProperty;

public class SetCustomerCreateModeResponse
{
    @JsonProperty
    public String createCustomerMode;
}

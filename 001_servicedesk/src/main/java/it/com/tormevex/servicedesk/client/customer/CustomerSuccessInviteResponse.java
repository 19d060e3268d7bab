// Own model: one customer invited successfully.
package it.com.tormevex.servicedesk.client.customer;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown properties are ignored. The single field holds whichever value was used to invite, an
 * email address or a username.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerSuccessInviteResponse {
    private String emailAddressOrUsername;

    public String getEmailAddressOrUsername() { return emailAddressOrUsername; }
    public void setEmailAddressOrUsername(String emailAddressOrUsername) { this.emailAddressOrUsername = emailAddressOrUsername; }
}

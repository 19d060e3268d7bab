/*
 * Mutable bean for a customer channels payload, with a getter and a setter for each field and the
 * implicit no-argument constructor, so a bean-style mapper can create and fill it.
 */
package it.com.tormevex.servicedesk.client.requestresponse;

public class CustomerChannelsResponse {
    private String portalUrl;
    private String emailSettingsUrl;
    private boolean emailEnabled;
    private String emailAddress;
    private boolean canManageAddress;
    private boolean hasValidRequestType;


    public String getEmailSettingsUrl() { return emailSettingsUrl; }

    public void setEmailSettingsUrl(String emailSettingsUrl) { this.emailSettingsUrl = emailSettingsUrl; }

    /**
     * The "is" prefix on a field already named hasValidRequestType gives this doubled getter name,
     * but bean naming still maps it back to the property hasValidRequestType.
     */
    public boolean isHasValidRequestType() { return hasValidRequestType; }

    public void setHasValidRequestType(boolean hasValidRequestType) { this.hasValidRequestType = hasValidRequestType; }

    public String getPortalUrl() { return portalUrl; }

    public void setPortalUrl(String portalUrl) { this.portalUrl = portalUrl; }

    public boolean isEmailEnabled() { return emailEnabled; }

    public void setEmailEnabled(boolean emailEnabled) { this.emailEnabled = emailEnabled; }

    public String getEmailAddress() { return emailAddress; }

    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }

    /**
     * Same pattern here: isCanManageAddress maps to the property canManageAddress.
     */
    public boolean isCanManageAddress() { return canManageAddress; }

    public void setCanManageAddress(boolean canManageAddress) { this.canManageAddress = canManageAddress; }
}

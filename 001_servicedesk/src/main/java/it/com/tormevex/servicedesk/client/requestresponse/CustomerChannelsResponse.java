/*
 * Mutable bean for one customer channels response: the portal URL, the email settings URL, whether
 * email is enabled and its address, whether the caller can manage that address, and whether a
 * valid request type exists.
 */
package it.com.tormevex.servicedesk.client.requestresponse;

public class CustomerChannelsResponse
{
    private String portalUrl;
    private String emailSettingsUrl;
    private boolean emailEnabled;
    private String emailAddress;
    private boolean canManageAddress;
    private boolean hasValidRequestType;

    public String getEmailSettingsUrl()
    {
        return emailSettingsUrl;
    }

    public void setEmailSettingsUrl(String emailSettingsUrl)
    {
        this.emailSettingsUrl = emailSettingsUrl;
    }

    /**
     * Under JavaBean naming the text after "is" becomes the property name, so this getter and its
     * setter form the property hasValidRequestType, which matches the field. isCanManageAddress
     * works the same way.
     */
    public boolean isHasValidRequestType()
    {
        return hasValidRequestType;
    }

    public void setHasValidRequestType(boolean hasValidRequestType)
    {
        this.hasValidRequestType = hasValidRequestType;
    }

    public String getPortalUrl()
    {
        return portalUrl;
    }

    public void setPortalUrl(String portalUrl)
    {
        this.portalUrl = portalUrl;
    }

    public boolean isEmailEnabled()
    {
        return emailEnabled;
    }

    public void setEmailEnabled(boolean emailEnabled)
    {
        this.emailEnabled = emailEnabled;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public boolean isCanManageAddress()
    {
        return canManageAddress;
    }

    public void setCanManageAddress(boolean canManageAddress)
    {
        this.canManageAddress = canManageAddress;
    }
}

/*
 * Mutable set of four Boolean flags sent as a JSON body; each field is marked @JsonProperty, so
 * Jackson binds it directly by field name, and a flag that is never set stays null rather than
 * false.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class RequestSecuritySettingsRequest
{
    /**
     * Boxed Boolean rather than boolean, so a caller can leave any setting out; each setter also
     * accepts null.
     */
    @JsonProperty
    private Boolean manageEnabled;
    @JsonProperty
    private Boolean autocompleteEnabled;
    @JsonProperty
    private Boolean serviceDeskOpenAccess;
    @JsonProperty
    private Boolean serviceDeskPublicSignup;

    public Boolean getManageEnabled()
    {
        return this.manageEnabled;
    }

    public void setManageEnabled(final Boolean manageEnabled)
    {
        this.manageEnabled = manageEnabled;
    }

    public Boolean getAutocompleteEnabled()
    {
        return this.autocompleteEnabled;
    }

    public void setAutocompleteEnabled(final Boolean autocompleteEnabled)
    {
        this.autocompleteEnabled = autocompleteEnabled;
    }

    public Boolean getServiceDeskOpenAccess()
    {
        return this.serviceDeskOpenAccess;
    }

    public void setServiceDeskOpenAccess(final Boolean serviceDeskOpenAccess)
    {
        this.serviceDeskOpenAccess = serviceDeskOpenAccess;
    }

    public Boolean getServiceDeskPublicSignup()
    {
        return this.serviceDeskPublicSignup;
    }

    public void setServiceDeskPublicSignup(final Boolean serviceDeskPublicSignup)
    {
        this.serviceDeskPublicSignup = serviceDeskPublicSignup;
    }
}

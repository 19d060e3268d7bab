/*
 * Mutable holder for eight Boolean flags bound from JSON; every field carries @JsonProperty, so
 * Jackson maps each key to the field of the same name, and any key missing from the JSON leaves
 * its field null. Four flags share names with RequestSecuritySettingsRequest, and the other four
 * appear only here.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class RequestSecuritySettingsResponse
{
    @JsonProperty
    private Boolean manageEnabled;
    @JsonProperty
    private Boolean autocompleteEnabled;
    /**
     * The JSON key is exactly canAdministerJIRA, with upper-case JIRA, because the field name is
     * the property name; renaming the field changes the key.
     */
    @JsonProperty
    private Boolean canAdministerJIRA;
    @JsonProperty
    private Boolean readOnlyJIRA;
    @JsonProperty
    private Boolean customerRoleMisconfigured;
    /**
     * Held apart from serviceDeskPublicSignup; nothing here links the two values.
     */
    @JsonProperty
    private Boolean globalPublicSignup;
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

    public Boolean getCanAdministerJIRA()
    {
        return this.canAdministerJIRA;
    }

    public void setCanAdministerJIRA(final Boolean canAdministerJIRA)
    {
        this.canAdministerJIRA = canAdministerJIRA;
    }

    public Boolean getReadOnlyJIRA()
    {
        return this.readOnlyJIRA;
    }

    public void setReadOnlyJIRA(final Boolean readOnlyJIRA)
    {
        this.readOnlyJIRA = readOnlyJIRA;
    }

    public Boolean getCustomerRoleMisconfigured()
    {
        return this.customerRoleMisconfigured;
    }

    public void setCustomerRoleMisconfigured(final Boolean customerRoleMisconfigured)
    {
        this.customerRoleMisconfigured = customerRoleMisconfigured;
    }

    public Boolean getGlobalPublicSignup()
    {
        return globalPublicSignup;
    }

    public void setGlobalPublicSignup(final Boolean globalPublicSignup)
    {
        this.globalPublicSignup = globalPublicSignup;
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

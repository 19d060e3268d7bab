// Product test framework (own code): a project's request security settings as the settings resource answers them.
package com.atlassian.servicedesk.webtest.json.models.requestsecurity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * ignoreUnknown lets the codehaus Jackson mapper skip JSON properties that have no matching setter
 * instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestSecuritySettingsResponse {
    /**
     * Mutable with setters so the mapper can fill it; any flag missing from the JSON stays at
     * Java's default of false.
     */
    private boolean manageEnabled;
    private boolean autocompleteEnabled;
    private boolean serviceDeskOpenAccess;
    private boolean serviceDeskPublicSignup;
    /**
     * Appears only in the response: RequestSecuritySettingsRequest has no matching field, so this
     * value can be read but not submitted through that class.
     */
    private boolean globalPublicSignup;

    public boolean isManageEnabled() { return manageEnabled; }
    public void setManageEnabled(boolean manageEnabled) { this.manageEnabled = manageEnabled; }
    public boolean isAutocompleteEnabled() { return autocompleteEnabled; }
    public void setAutocompleteEnabled(boolean autocompleteEnabled) { this.autocompleteEnabled = autocompleteEnabled; }
    public boolean isServiceDeskOpenAccess() { return serviceDeskOpenAccess; }
    public void setServiceDeskOpenAccess(boolean serviceDeskOpenAccess) { this.serviceDeskOpenAccess = serviceDeskOpenAccess; }
    public boolean isServiceDeskPublicSignup() { return serviceDeskPublicSignup; }
    public void setServiceDeskPublicSignup(boolean serviceDeskPublicSignup) { this.serviceDeskPublicSignup = serviceDeskPublicSignup; }
    public boolean isGlobalPublicSignup() { return globalPublicSignup; }
    public void setGlobalPublicSignup(boolean globalPublicSignup) { this.globalPublicSignup = globalPublicSignup; }
}

// Product test framework (own code): the request security settings a project admin submits to the settings resource.
package com.atlassian.servicedesk.webtest.json.models.requestsecurity;

/**
 * Immutable: the four flags are final, set only by the constructor and exposed through
 * get-prefixed boolean accessors.
 */
public class RequestSecuritySettingsRequest {
    private final boolean manageEnabled;
    private final boolean autocompleteEnabled;
    private final boolean serviceDeskOpenAccess;
    private final boolean serviceDeskPublicSignup;

    /**
     * Arguments follow field order (manage, autocomplete, open access, public signup); since all
     * four are booleans, swapping two at a call site still compiles.
     */
    public RequestSecuritySettingsRequest(boolean manageEnabled, boolean autocompleteEnabled, boolean serviceDeskOpenAccess, boolean serviceDeskPublicSignup) {
        this.manageEnabled = manageEnabled;
        this.autocompleteEnabled = autocompleteEnabled;
        this.serviceDeskOpenAccess = serviceDeskOpenAccess;
        this.serviceDeskPublicSignup = serviceDeskPublicSignup;
    }

    public boolean getManageEnabled() { return manageEnabled; }
    public boolean getAutocompleteEnabled() { return autocompleteEnabled; }
    public boolean getServiceDeskOpenAccess() { return serviceDeskOpenAccess; }
    public boolean getServiceDeskPublicSignup() { return serviceDeskPublicSignup; }
}

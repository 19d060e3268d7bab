/*
 * Carries four optional security flags for a request body, each a Boolean so that a flag left
 * unset stays null rather than defaulting to false.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class RequestSecuritySettingsRequest {

    /**
     * Jackson serializes each annotated private field under its own name, so renaming a field
     * changes the JSON key sent.
     */
    @JsonProperty
    private Boolean manageEnabled;

    @JsonProperty
    private Boolean autocompleteEnabled;

    @JsonProperty
    private Boolean serviceDeskOpenAccess;

    @JsonProperty
    private Boolean serviceDeskPublicSignup;

    public Boolean getManageEnabled() {
        return manageEnabled;
    }

    /**
     * Setters take a Boolean, so passing null leaves that flag null in the object.
     */
    public void setManageEnabled(Boolean manageEnabled) {
        this.manageEnabled = manageEnabled;
    }

    public Boolean getAutocompleteEnabled() {
        return autocompleteEnabled;
    }

    public void setAutocompleteEnabled(Boolean autocompleteEnabled) {
        this.autocompleteEnabled = autocompleteEnabled;
    }

	public Boolean getServiceDeskOpenAccess() {
		return serviceDeskOpenAccess;
	}

	public void setServiceDeskOpenAccess(Boolean serviceDeskOpenAccess) {
		this.serviceDeskOpenAccess = serviceDeskOpenAccess;
	}

	public Boolean getServiceDeskPublicSignup() {
		return serviceDeskPublicSignup;
	}

	public void setServiceDeskPublicSignup(Boolean serviceDeskPublicSignup) {
		this.serviceDeskPublicSignup = serviceDeskPublicSignup;
	}

}

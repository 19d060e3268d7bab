/*
 * Holds the security settings read back from a response. It mirrors the four request flags and
 * adds four indicators about JIRA administration, read-only state, customer role setup and global
 * signup. Every field is a Boolean that stays null when the JSON leaves that key out.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class RequestSecuritySettingsResponse {

    /**
     * Each annotated field binds to the JSON key of the same name, so renaming a field breaks
     * reading that value.
     */
    @JsonProperty
    private Boolean manageEnabled;

    @JsonProperty
    private Boolean autocompleteEnabled;

    /**
     * canAdministerJIRA, readOnlyJIRA, customerRoleMisconfigured and globalPublicSignup have no
     * counterpart in RequestSecuritySettingsRequest, so they can be read here but cannot be sent
     * back through that model.
     */
    @JsonProperty
    private Boolean canAdministerJIRA;

    @JsonProperty
    private Boolean readOnlyJIRA;

    @JsonProperty
    private Boolean customerRoleMisconfigured;

    @JsonProperty
    private Boolean globalPublicSignup;

	@JsonProperty
	private Boolean serviceDeskOpenAccess;

	@JsonProperty
	private Boolean serviceDeskPublicSignup;

    public Boolean getManageEnabled() {
        return manageEnabled;
    }

    public void setManageEnabled(Boolean manageEnabled) {
        this.manageEnabled = manageEnabled;
    }

    public Boolean getAutocompleteEnabled() {
        return autocompleteEnabled;
    }

    public void setAutocompleteEnabled(Boolean autocompleteEnabled) {
        this.autocompleteEnabled = autocompleteEnabled;
    }

    public Boolean getCanAdministerJIRA() {
        return canAdministerJIRA;
    }

    public void setCanAdministerJIRA(Boolean canAdministerJIRA) {
        this.canAdministerJIRA = canAdministerJIRA;
    }

    public Boolean getReadOnlyJIRA() {
        return readOnlyJIRA;
    }

    public void setReadOnlyJIRA(Boolean readOnlyJIRA) {
        this.readOnlyJIRA = readOnlyJIRA;
    }

    public Boolean getCustomerRoleMisconfigured() {
        return customerRoleMisconfigured;
    }

    public void setCustomerRoleMisconfigured(Boolean customerRoleMisconfigured) {
        this.customerRoleMisconfigured = customerRoleMisconfigured;
    }

	public Boolean getGlobalPublicSignup() {
		return globalPublicSignup;
	}

	public void setGlobalPublicSignup(Boolean globalPublicSignup) {
		this.globalPublicSignup = globalPublicSignup;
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

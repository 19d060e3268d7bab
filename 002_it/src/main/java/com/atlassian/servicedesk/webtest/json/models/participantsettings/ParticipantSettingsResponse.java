// Product test framework (own code): a project's request participant settings (who may manage participants, autocomplete).
package com.atlassian.servicedesk.webtest.json.models.participantsettings;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParticipantSettingsResponse {
    @JsonProperty private boolean manageEnabled;
    @JsonProperty private boolean autocompleteEnabled;

    public boolean isManageEnabled() { return manageEnabled; }
    public boolean isAutocompleteEnabled() { return autocompleteEnabled; }
}

// Product test framework (own code): one email or user name the participant validation looked at.
package com.atlassian.servicedesk.webtest.json.models.participants;

import io.atlassian.fugue.Option;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON properties are ignored.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ValidatedParticipantResponse {
    private String emailAddress;
    @JsonProperty private String displayName;
    @JsonProperty private String avatarUrl;
    @JsonProperty private String username;

    public String getEmailAddress() { return emailAddress; }
    /**
     * Option.option turns a null field into none, so a participant without a display name yields
     * none instead of null.
     */
    @JsonIgnore public Option<String> getDisplayName() { return Option.option(displayName); }
    @JsonIgnore public Option<String> getAvatarUrl() { return Option.option(avatarUrl); }
    @JsonIgnore public Option<String> getUsername() { return Option.option(username); }
}

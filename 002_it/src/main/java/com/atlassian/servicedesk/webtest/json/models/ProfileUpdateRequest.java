// Product test framework (own code): a user's profile as its update sends it (name, email, time zone, avatar image as data, language).
package com.atlassian.servicedesk.webtest.json.models;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ProfileUpdateRequest {
    @JsonProperty private final String displayName;
    @JsonProperty private final String email;
    @JsonProperty private final String timezone;
    @JsonProperty private final String avatar;
    @JsonProperty private final String language;

    public ProfileUpdateRequest(String displayName, String email, String timezone, String avatar) {
        this(displayName, email, timezone, avatar, null);
    }

    public ProfileUpdateRequest(String displayName, String email, String timezone, String avatar, String language) {
        this.displayName = displayName;
        this.email = email;
        this.timezone = timezone;
        this.avatar = avatar;
        this.language = language;
    }
}

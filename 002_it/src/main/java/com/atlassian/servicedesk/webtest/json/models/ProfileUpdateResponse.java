// Product test framework (own code): a user's profile as its update answers it, with its smallest avatar URL.
package com.atlassian.servicedesk.webtest.json.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown properties are ignored; unlike ProfileUpdateRequest, which sends the language as a plain
 * string, this class reads it as a nested Language object with a key and a display name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileUpdateResponse {
    private String displayName;
    private String email;
    private Language language;
    /**
     * Stays null when the answer has no avatars object, so getAvatars().getXsmall() then throws
     * NullPointerException.
     */
    private Avatars avatars;

    public String getDisplayName() { return displayName; }
    public String getEmail() { return email; }
    public Language getLanguage() { return language; }
    public Avatars getAvatars() { return avatars; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setEmail(String email) { this.email = email; }
    public void setLanguage(Language language) { this.language = language; }
    public void setAvatars(Avatars avatars) { this.avatars = avatars; }

    /**
     * Only the xsmall size is kept from the avatars object, and any other sizes are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Avatars {
        private String xsmall;

        public String getXsmall() { return xsmall; }
        public void setXsmall(String xsmall) { this.xsmall = xsmall; }
    }
}

// Product test framework (own code): a language as a profile carries it: its locale key and its display name.
package com.atlassian.servicedesk.webtest.json.models;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown properties are ignored, so only the key and the display name are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Language {
    private String key;
    private String displayName;

    /**
     * Jackson needs this no-argument constructor to create an instance before filling it through
     * the setters.
     */
    public Language() {
    }

    public Language(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey() { return key; }
    public String getDisplayName() { return displayName; }

    public void setKey(String key) { this.key = key; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    @Override
    public boolean equals(Object o) {
        // Both fields must match, so two languages with the same key but different display names
        // are not equal.
        return o instanceof Language && Objects.equals(key, ((Language) o).key) && Objects.equals(displayName, ((Language) o).displayName);
    }

    @Override
    public int hashCode() { return Objects.hash(key, displayName); }

    @Override
    public String toString() { return key + " (" + displayName + ")"; }
}

// Own model: a language a project's portal offers.
package it.com.tormevex.servicedesk.client.language.response;

/**
 * Unknown properties are ignored when parsing a portal language.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class LanguageResponse {
    private String languageKey;
    private String displayName;
    private boolean isDefault;

    public String getLanguageKey() { return languageKey; }
    public void setLanguageKey(String languageKey) { this.languageKey = languageKey; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    /**
     * For a boolean field named isDefault, the accessors isIsDefault and setIsDefault lead
     * Jackson's bean naming to the property "isDefault", which matches the JSON key.
     */
    public boolean isIsDefault() { return isDefault; }
    public void setIsDefault(boolean isDefault) { this.isDefault = isDefault; }
}

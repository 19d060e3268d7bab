// Own model: a language outgoing emails can be written in.
package it.com.tormevex.servicedesk.client.outgoingemail.response;

/**
 * A Jackson bean; unknown fields are ignored, so only languageKey and displayName are kept.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class AvailableLanguageResponse {
    /**
     * Key that identifies the language, shown alongside its displayName.
     */
    private String languageKey;
    private String displayName;

    public String getLanguageKey() { return languageKey; }
    public void setLanguageKey(String languageKey) { this.languageKey = languageKey; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
}

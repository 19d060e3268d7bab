/*
 * Receives the email template settings from JSON. The subject, HTML, CSS and plain-text parts
 * arrive as string maps, along with a default subject, the variables usable in a subject, the
 * available languages and a default locale. Properties in the payload that match no field are
 * skipped instead of failing the read.
 */
package it.com.tormevex.servicedesk.client.outgoingemail.response;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutgoingEmailSettingsResponse {

    private Map<String, String> emailSubject;
    private String defaultEmailSubject;
    private List<SubjectVariable> variables;
    private List<AvailableLanguageResponse> availableLanguages;
    private String defaultLocale;
    private Map<String, String> htmlTemplate;
    private Map<String, String> css;
    private Map<String, String> plainTextTemplate;

    public Map<String, String> getEmailSubject() {
        return emailSubject;
    }

    public String getDefaultEmailSubject() {
        return defaultEmailSubject;
    }

    public List<SubjectVariable> getVariables() {
        return variables;
    }

    public List<AvailableLanguageResponse> getAvailableLanguages() {
        return availableLanguages;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    public Map<String, String> getHtmlTemplate() {
        return htmlTemplate;
    }

    public Map<String, String> getCss() {
        return css;
    }

    public Map<String, String> getPlainTextTemplate() {
        return plainTextTemplate;
    }

    /**
     * One subject variable, pairing a key with a display label, filled through its setters and
     * read through its getters.
     */
    @JsonAutoDetect
    public static class SubjectVariable {
        private String key;
        private String label;

        public void setKey(String key) {
            this.key = key;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }
    }
}

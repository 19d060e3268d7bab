// Product test framework (own code): JSON body of the backdoor's lingo resource.
package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

import java.util.Objects;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class LingoTranslationResponse {
    private String content;
    private String locale;
    private String language;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }

    /** Equal to a translation with the same content, locale and language (tests compare read translations with expected ones). */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LingoTranslationResponse)) {
            return false;
        }
        LingoTranslationResponse that = (LingoTranslationResponse) other;
        return Objects.equals(content, that.content) && Objects.equals(locale, that.locale) && Objects.equals(language, that.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(content, locale, language);
    }
}

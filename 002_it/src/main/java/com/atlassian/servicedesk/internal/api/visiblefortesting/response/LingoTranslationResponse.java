// Product test framework (own code): JSON body of the backdoor's lingo resource.
package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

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
}

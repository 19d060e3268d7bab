// Product test framework (own code): JSON body of the backdoor's lingo resource.
package com.atlassian.servicedesk.internal.api.visiblefortesting.request;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class LingoTranslationRequest {
    private String content;
    private String languageTag;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getLanguageTag() { return languageTag; }
    public void setLanguageTag(String languageTag) { this.languageTag = languageTag; }
}

/*
 * Response listing a project's languages and its default language key; Jackson fills it through
 * the no-argument constructor and the two setters, and tests read it back through the getters.
 */
package it.com.tormevex.servicedesk.client.language.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class LanguageListResponse
{
    private List<LanguageResponse> languages;
    private String projectDefaultLanguageKey;

    public List<LanguageResponse> getLanguages()
    {
        return languages;
    }

    public String getProjectDefaultLanguageKey()
    {
        return projectDefaultLanguageKey;
    }

    public void setLanguages(List<LanguageResponse> languages)
    {
        this.languages = languages;
    }

    public void setProjectDefaultLanguageKey(String projectDefaultLanguageKey)
    {
        this.projectDefaultLanguageKey = projectDefaultLanguageKey;
    }
}

/*
 * Request body pairing project languages with a default language, built in code and written by
 * Jackson through its getters.
 */
package it.com.tormevex.servicedesk.client.language.request;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class LanguageUpdateRequest
{
    private List<ProjectLanguage> languages;
    private String projectDefaultLanguageKey;

    public LanguageUpdateRequest(List<ProjectLanguage> languages, String defaultLanguageLocale)
    {
        this.languages = languages;
        // Whatever is passed as defaultLanguageLocale is sent under the key
        // projectDefaultLanguageKey.
        this.projectDefaultLanguageKey = defaultLanguageLocale;
    }

    public List<ProjectLanguage> getLanguages()
    {
        return languages;
    }

    public String getProjectDefaultLanguageKey()
    {
        return projectDefaultLanguageKey;
    }
}

/*
 * Request body wrapping a list of language update requests; with no setters and no no-argument
 * constructor, it is built in code and serialized through getLanguages as languages.
 */
package it.com.tormevex.servicedesk.client.language.request;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class LanguageUpdateListRequest
{
    private List<LanguageUpdateRequest> languages;

    public LanguageUpdateListRequest(List<LanguageUpdateRequest> languages)
    {
        this.languages = languages;
    }

    public List<LanguageUpdateRequest> getLanguages()
    {
        return languages;
    }
}

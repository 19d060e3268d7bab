/*
 * One language entry of an update, which Jackson writes as languageTag and enabled.
 */
package it.com.tormevex.servicedesk.client.language.request;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class ProjectLanguage
{
    private String languageTag;
    private boolean enabled;

    public ProjectLanguage(Locale locale, boolean state)
    {
        // Stores the BCP 47 tag, so Locale.CANADA_FRENCH becomes fr-CA; a null locale throws
        // NullPointerException here.
        this.languageTag = locale.toLanguageTag();
        this.enabled = state;
    }

    public String getLanguageTag()
    {
        return languageTag;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}

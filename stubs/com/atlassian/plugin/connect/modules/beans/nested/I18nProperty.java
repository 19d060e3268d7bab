// Stand-in for the outside library com.atlassian.plugin.connect: only the members this suite calls.
package com.atlassian.plugin.connect.modules.beans.nested;

/** A display text of an add-on descriptor, with its optional translation key. */
public class I18nProperty {
    private final String value;
    private final String i18n;

    public I18nProperty(String value, String i18n) {
        this.value = value;
        this.i18n = i18n;
    }
}

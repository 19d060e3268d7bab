/*
 * Holds the editHtml string decoded from the field edit response; Jackson fills it through the
 * setter.
 */
package it.com.tormevex.servicedesk.client.automation;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class FieldEditHtmlResponse {
    private String editHtml;

    public String getEditHtml() {
        return editHtml;
    }

    public void setEditHtml(final String editHtml) {
        this.editHtml = editHtml;
    }
}

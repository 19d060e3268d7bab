package it.com.tormevex.servicedesk.client.automation;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Binds the reply holding the HTML fragment used to edit a field.
 */
@JsonAutoDetect
public class FieldEditHtmlResponse {
    private String editHtml;

    public String getEditHtml() {
        return editHtml;
    }

    public void setEditHtml(String editHtml) {
        this.editHtml = editHtml;
    }
}

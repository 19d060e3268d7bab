// Product test framework (own code): a rendered notification or styling preview.
package com.atlassian.servicedesk.webtest.json.models.notificaiton;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Field visibility ANY lets Jackson fill the private field without a setter. Unknown JSON
 * properties are ignored, so extra keys from the server do not break parsing.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationPreviewResponse {
    private String renderedPreview;

    /**
     * No-argument constructor used by Jackson when parsing.
     */
    public NotificationPreviewResponse() {
    }

    /**
     * Builds an expected value directly from a string for comparisons.
     */
    public NotificationPreviewResponse(String renderedPreview) {
        this.renderedPreview = renderedPreview;
    }

    public String getRenderedPreview() {
        return renderedPreview;
    }

    /**
     * Equality rests only on the rendered text, so a parsed response equals one built from the
     * expected string. Two responses with null previews are also equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof NotificationPreviewResponse && Objects.equals(renderedPreview, ((NotificationPreviewResponse) o).renderedPreview);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(renderedPreview);
    }

    @Override
    public String toString() {
        // Returns the raw preview, possibly null, so assertion messages show the rendered text
        // itself.
        return renderedPreview;
    }
}

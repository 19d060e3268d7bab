/*
 * Immutable Jackson target for the outsider-comments reply. The @JsonCreator constructor receives
 * the "outsiderCommentsEnabled" value as a string, and the annotated getter exposes it under the
 * same key when serialised.
 */
package it.com.tormevex.servicedesk.client.admin;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class SetOutsiderCommentsEnabledResponse
{
    private final String outsiderCommentsEnabled;

    @JsonCreator
    public SetOutsiderCommentsEnabledResponse(
            @JsonProperty("outsiderCommentsEnabled") String outsiderCommentsEnabled)
    {
        this.outsiderCommentsEnabled = outsiderCommentsEnabled;
    }

    @JsonProperty("outsiderCommentsEnabled")
    public String getOutsiderCommentsEnabled()
    {
        return outsiderCommentsEnabled;
    }
}

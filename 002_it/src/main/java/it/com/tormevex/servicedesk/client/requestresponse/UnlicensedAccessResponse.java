/*
 * Jackson-detected bean holding a space key and two view flags. It is filled through its setters
 * and read through its getters.
 */
package it.com.tormevex.servicedesk.client.requestresponse;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class UnlicensedAccessResponse {
    private String spaceKey;
    private boolean unlicensedViewEnabled;
    private boolean anonymousViewEnabled;

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    /**
     * The boolean flags use "is" getters, so their bean property names are unlicensedViewEnabled
     * and anonymousViewEnabled.
     */
    public boolean isUnlicensedViewEnabled() {
        return unlicensedViewEnabled;
    }

    public void setUnlicensedViewEnabled(boolean unlicensedViewEnabled) {
        this.unlicensedViewEnabled = unlicensedViewEnabled;
    }

    public boolean isAnonymousViewEnabled() {
        return anonymousViewEnabled;
    }

    public void setAnonymousViewEnabled(boolean anonymousViewEnabled) {
        this.anonymousViewEnabled = anonymousViewEnabled;
    }
}

/*
 * Jackson-mapped body that reads the unlicensed-authenticated and anonymous access flags, each
 * exposed through a boolean "is" getter.
 */
package it.com.tormevex.servicedesk.util.rule.requestresponse;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class GlobalUnlicensedAccessResponse {
    private boolean unlicensedAuthenticatedAccessEnabled;
    private boolean anonymousAccessEnabled;

    public boolean isUnlicensedAuthenticatedAccessEnabled() {
        return unlicensedAuthenticatedAccessEnabled;
    }

    /**
     * By bean naming, this setter maps to the property "isUnlicensedAuthenticatedAccessEnabled",
     * while the getter maps to "unlicensedAuthenticatedAccessEnabled".
     */
    public void setIsUnlicensedAuthenticatedAccessEnabled(boolean unlicensedAuthenticatedAccessEnabled) {
        this.unlicensedAuthenticatedAccessEnabled = unlicensedAuthenticatedAccessEnabled;
    }

    public boolean isAnonymousAccessEnabled() {
        return anonymousAccessEnabled;
    }

    /**
     * Likewise, this setter binds the key "isAnonymousAccessEnabled".
     */
    public void setIsAnonymousAccessEnabled(boolean anonymousAccessEnabled) {
        this.anonymousAccessEnabled = anonymousAccessEnabled;
    }
}

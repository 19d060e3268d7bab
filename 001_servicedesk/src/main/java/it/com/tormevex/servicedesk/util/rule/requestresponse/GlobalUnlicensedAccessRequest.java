/*
 * Jackson-mapped body that carries one enablePermission flag. The no-argument constructor lets
 * Jackson build it before calling the setter.
 */
package it.com.tormevex.servicedesk.util.rule.requestresponse;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class GlobalUnlicensedAccessRequest {
    private boolean enablePermission;

    public GlobalUnlicensedAccessRequest() {
    }

    public GlobalUnlicensedAccessRequest(boolean enablePermission) {
        this.enablePermission = enablePermission;
    }

    /**
     * As a boolean "is" getter, this exposes the JSON property "enablePermission".
     */
    public boolean isEnablePermission() {
        return enablePermission;
    }

    public void setEnablePermission(boolean enablePermission) {
        this.enablePermission = enablePermission;
    }
}

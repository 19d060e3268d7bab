/*
 * Jackson-mapped body with one boolean, enablePermission, set through the constructor or the
 * setter; the no-argument constructor leaves it false.
 */
package it.com.tormevex.servicedesk.util.rule.requestresponse;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class GlobalUnlicensedAccessRequest
{
    private boolean enablePermission;

    public GlobalUnlicensedAccessRequest() {
    }

    public GlobalUnlicensedAccessRequest(boolean enablePermission) {
        this.enablePermission = enablePermission;
    }

    public boolean isEnablePermission() {
        return enablePermission;
    }

    public void setEnablePermission(boolean enablePermission) {
        this.enablePermission = enablePermission;
    }
}

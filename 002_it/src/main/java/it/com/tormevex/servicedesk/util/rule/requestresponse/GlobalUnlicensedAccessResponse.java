/*
 * Jackson-mapped body holding two booleans that report whether unlicensed authenticated access and
 * anonymous access are enabled; both stay false until their setters are called.
 */
package it.com.tormevex.servicedesk.util.rule.requestresponse;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class GlobalUnlicensedAccessResponse
{
    private boolean unlicensedAuthenticatedAccessEnabled;
    private boolean anonymousAccessEnabled;

    /**
     * The no-argument constructor lets Jackson create the object before it calls the setters.
     */
    public GlobalUnlicensedAccessResponse()
    {
    }

    public boolean isUnlicensedAuthenticatedAccessEnabled()
    {
        return unlicensedAuthenticatedAccessEnabled;
    }

    public void setIsUnlicensedAuthenticatedAccessEnabled(boolean enabled)
    {
        this.unlicensedAuthenticatedAccessEnabled = enabled;
    }

    public boolean isAnonymousAccessEnabled()
    {
        return anonymousAccessEnabled;
    }

    public void setIsAnonymousAccessEnabled(boolean anonymousAccessEnabled)
    {
        this.anonymousAccessEnabled = anonymousAccessEnabled;
    }
}

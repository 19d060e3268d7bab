/*
 * Mutable Jackson bean for a response carrying a space key and two view flags, one for unlicensed
 * view and one for anonymous view. @JsonAutoDetect leaves Jackson's default detection in force, so
 * each getter and setter pair maps to a property named after its field.
 */
package it.com.tormevex.servicedesk.client.requestresponse;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class UnlicensedAccessResponse
{

    private String spaceKey;

    private boolean unlicensedViewEnabled;

    private boolean anonymousViewEnabled;

    public String getSpaceKey()
    {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey)
    {
        this.spaceKey = spaceKey;
    }

    public boolean isUnlicensedViewEnabled()
    {
        return unlicensedViewEnabled;
    }

    public void setUnlicensedViewEnabled(boolean unlicensedViewEnabled)
    {
        this.unlicensedViewEnabled = unlicensedViewEnabled;
    }

    public boolean isAnonymousViewEnabled()
    {
        return anonymousViewEnabled;
    }

    public void setAnonymousViewEnabled(boolean anonymousViewEnabled)
    {
        this.anonymousViewEnabled = anonymousViewEnabled;
    }
}

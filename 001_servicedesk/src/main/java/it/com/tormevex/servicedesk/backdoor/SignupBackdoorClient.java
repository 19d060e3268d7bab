/*
 * Toggles and queries public signup and open access on the test instance with GET requests to the
 * backdoor. Each URL is built by appending path segments under publicsignup or openaccess.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class SignupBackdoorClient extends RestClient
{
    public SignupBackdoorClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData.getBaseUrl().toExternalForm(), "/rest/backdoor/1");
    }

    /**
     * Per-project form: the project id becomes the final path segment, for example
     * publicsignup/enable/10000; a null id throws NullPointerException on toString.
     */
    public void enablePublicSignUp(Long projectId)
    {
        this.resource("publicsignup")
                .path("enable")
                .path(projectId.toString())
                .get(String.class);
    }

    public void disablePublicSignUp(Long projectId)
    {
        this.resource("publicsignup")
                .path("disable")
                .path(projectId.toString())
                .get(String.class);
    }

    /**
     * Without the project segment the same enable path is used globally; the response body is read
     * as a String and discarded.
     */
    public void enableGlobalSignup()
    {
        this.resource("publicsignup")
                .path("enable")
                .get(String.class);
    }

    public void disableGlobalSignup()
    {
        this.resource("publicsignup")
                .path("disable")
                .get(String.class);
    }

    /**
     * The Boolean body is auto-unboxed to the primitive return value.
     */
    public boolean isGlobalSignupEnabled()
    {
        return this.resource("publicsignup")
                .path("isEnabled")
                .get(Boolean.class);
    }

    public void enableOpenAccess(Long projectId)
    {
        this.resource("openaccess")
                .path("enable")
                .path(projectId.toString())
                .get(String.class);
    }

    public void disableOpenAccess(Long projectId)
    {
        this.resource("openaccess")
                .path("disable")
                .path(projectId.toString())
                .get(String.class);
    }

    /**
     * Unlike isGlobalSignupEnabled, this query adds the project id as a path segment.
     */
    public boolean isOpenAccessEnabled(Long projectId)
    {
        return this.resource("openaccess")
                .path("isEnabled")
                .path(projectId.toString())
                .get(Boolean.class);
    }
}

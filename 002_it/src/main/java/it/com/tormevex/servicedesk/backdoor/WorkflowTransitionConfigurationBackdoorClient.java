/*
 * Configures a workflow transition through the customer transition backdoor by PUTting to a
 * /property URL. Its query carries the workflow name, the transition id and either a key/value
 * property or a withScreen flag. The two package-private builders URL-encode each parameter in
 * UTF-8. The public setters send the PUT with no body and assert an OK response via
 * RestAssertUtil.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.fugue.Either;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.util.RestAssertUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helper that sets properties on a workflow transition.
 */
public class WorkflowTransitionConfigurationBackdoorClient extends RestClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/customer/transition";

    public WorkflowTransitionConfigurationBackdoorClient(final JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public void setProperty(String workflowName, Integer transitionId, String key, String value) {
        String url = getSetPropertyConfigurationUrl(workflowName, transitionId, key, value);
        Either<ClientResponse, String> response = putJSON(url, null, String.class);
        RestAssertUtil.assertRestResponseIsOK("Failed to setup workflow", response);
    }

    public void setScreen(String workflowName, Integer transitionId, boolean withScreen) {
        String url = getSetScreenConfigurationUrl(workflowName, transitionId, withScreen);
        Either<ClientResponse, String> response = putJSON(url, null, String.class);
        RestAssertUtil.assertRestResponseIsOK("Failed to setup workflow", response);
    }

    /**
     * Example: workflow "My Flow", transition 11, key a and value b give
     * /property?workflowName=My+Flow&transitionId=11&key=a&value=b, because URLEncoder turns
     * spaces into plus signs.
     */
    String getSetPropertyConfigurationUrl(String workflowName, Integer transitionId, String key, String value)
    {
        StringBuilder url = new StringBuilder();
        url.append("/property?");

        try
        {
            // Each argument is dereferenced, so a null workflowName, transitionId, key or value
            // raises NullPointerException before any request is sent.
            url.append("workflowName=" + URLEncoder.encode(workflowName, "UTF-8"));
            url.append("&transitionId=" + URLEncoder.encode(transitionId.toString(), "UTF-8"));
            url.append("&key=" + URLEncoder.encode(key.toString(), "UTF-8"));
            url.append("&value=" + URLEncoder.encode(value.toString(), "UTF-8"));

            return url.toString();
        }
        catch (UnsupportedEncodingException e)
        {
            // The JVM always supports UTF-8, so this only rewraps the checked exception as
            // unchecked.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    String getSetScreenConfigurationUrl(String workflowName, Integer transitionId, Boolean withScreen)
    {
        StringBuilder url = new StringBuilder();
        // Targets the same /property path as the property builder but sends withScreen in place of
        // key and value, e.g. true gives &withScreen=true.
        url.append("/property?");

        try
        {
            url.append("workflowName=" + URLEncoder.encode(workflowName, "UTF-8"));
            url.append("&transitionId=" + URLEncoder.encode(transitionId.toString(), "UTF-8"));
            url.append("&withScreen=" + URLEncoder.encode(withScreen.toString(), "UTF-8"));

            return url.toString();
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}

package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.util.RestAssertUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WorkflowTransitionConfigurationBackdoorClient extends RestClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/customer/transition";

    public WorkflowTransitionConfigurationBackdoorClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    /**
     * It sets the property in the transition.
     * @param workflowName The name of the workflow
     * @param transitionId What transition ID should be used.
     * @param key The key of the property
     * @param value The value of the property
     */
    public void setProperty(String workflowName, Integer transitionId, String key, String value)
    {
        String url = getSetPropertyConfigurationUrl(workflowName, transitionId, key, value);
        // PUT with no body; every parameter travels in the query string.
        Either<ClientResponse, String> response = putJSON(url, null, String.class);

        // Fails unless the response is OK, so a workflow that could not be set up stops the test
        // at this point.
        RestAssertUtil.assertRestResponseIsOK("Failed to setup workflow", response);
    }

    /**
     * Activates or deactivates (based on value of param withScreen) a screen on the transition.
     * @param workflowName The name of the workflow
     * @param transitionId What transition ID should be used.
     * @param withScreen Whether to activate or deactivate the screen.
     */
    public void setScreen(String workflowName, Integer transitionId, boolean withScreen)
    {
        String url = getSetScreenConfigurationUrl(workflowName, transitionId, withScreen);
        Either<ClientResponse, String> response = putJSON(url, null, String.class);

        RestAssertUtil.assertRestResponseIsOK("Failed to setup workflow", response);
    }

    /**
     * Builds the relative query URL and encodes every parameter as UTF-8. For example,
     * workflowName "My flow" becomes workflowName=My+flow. A null argument throws
     * NullPointerException.
     */
    String getSetPropertyConfigurationUrl(String workflowName, Integer transitionId, String key, String value)
    {
        StringBuilder url = new StringBuilder();
        url.append("/property?");
        try
        {
            url.append("workflowName=" + URLEncoder.encode(workflowName, "UTF-8"));
            url.append("&transitionId=" + URLEncoder.encode(transitionId.toString(), "UTF-8"));
            url.append("&key=" + URLEncoder.encode(key.toString(), "UTF-8"));
            url.append("&value=" + URLEncoder.encode(value.toString(), "UTF-8"));
            return url.toString();
        } catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Same shape as the property URL, but it carries a withScreen flag: true is encoded as
     * withScreen=true.
     */
    String getSetScreenConfigurationUrl(String workflowName, Integer transitionId, Boolean withScreen)
    {
        StringBuilder url = new StringBuilder();
        url.append("/property?");
        try
        {
            url.append("workflowName=" + URLEncoder.encode(workflowName, "UTF-8"));
            url.append("&transitionId=" + URLEncoder.encode(transitionId.toString(), "UTF-8"));
            url.append("&withScreen=" + URLEncoder.encode(withScreen.toString(), "UTF-8"));
            return url.toString();
        } catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}

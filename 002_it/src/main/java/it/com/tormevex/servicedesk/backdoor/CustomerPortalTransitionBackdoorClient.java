/*
 * Configures, through a backdoor REST endpoint, whether a workflow transition is active on the
 * customer portal and whether it shows a screen. Each public method builds an activate or
 * deactivate query URL and sends a PUT with no body. It then fails the test with "Failed to setup
 * workflow" unless the response is OK.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import io.atlassian.fugue.Either;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.util.RestAssertUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CustomerPortalTransitionBackdoorClient extends RestClient {

    private static final String BACKDOOR_PATH = "/rest/backdoor/1/customer/transition";

    public CustomerPortalTransitionBackdoorClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public void activateWithScreen(final String workflowName, final Integer transitionId) {
        String url = getSetConfigurationUrl(workflowName, transitionId, true, true);
        Either<ClientResponse, String> response = putJSON(url, null, String.class);
        RestAssertUtil.assertRestResponseIsOK("Failed to setup workflow", response);
    }

    public void activateWithoutScreen(final String workflowName, final Integer transitionId) {
        String url = getSetConfigurationUrl(workflowName, transitionId, true, false);
        Either<ClientResponse, String> response = putJSON(url, null, String.class);
        RestAssertUtil.assertRestResponseIsOK("Failed to setup workflow", response);

    }

    public void deactivateWithScreen(final String workflowName, final Integer transitionId) {
        String url = getSetConfigurationUrl(workflowName, transitionId, false, true);
        Either<ClientResponse, String> response = putJSON(url, null, String.class);
        RestAssertUtil.assertRestResponseIsOK("Failed to setup workflow", response);

    }

    /**
     * Example: ("SD Workflow", 21, true, false) gives
     * /activate?workflowName=SD+Workflow&transitionId=21&view=false, because URLEncoder turns
     * spaces into plus signs and the view parameter carries hasScreen. A null transitionId or
     * hasScreen throws NullPointerException from toString, and a null activate throws on unboxing.
     */
    String getSetConfigurationUrl(String workflowName, Integer transitionId, Boolean activate, Boolean hasScreen) {
        StringBuilder url = new StringBuilder();
        if (activate) {
            url.append("/activate?");
        } else {
            url.append("/deactivate?");
        }
        try {
            url.append("workflowName=" + URLEncoder.encode(workflowName, "UTF-8"));
            url.append("&transitionId=" + URLEncoder.encode(transitionId.toString(), "UTF-8"));
            url.append("&view=" + URLEncoder.encode(hasScreen.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return url.toString();
    }

}

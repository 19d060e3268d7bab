/*
 * Switches outgoing mail on or off with a JSON PUT to a fixed REST path. The enable and disable
 * methods differ only in the boolean they send, and both go through one private helper that also
 * checks the error status.
 */
package it.com.tormevex.servicedesk.client.outgoingemail;

import com.google.common.collect.ImmutableMap;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.Map;

import javax.ws.rs.core.MediaType;

public class OutgoingEmailJiraSettingsClient extends RestClient {

    private static final String URL_PATH = "/rest/jira-mail-plugin/1.0/outgoingMail/config";

    public OutgoingEmailJiraSettingsClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), URL_PATH);
    }

    public void enable() {
        callEndpoint(ImmutableMap.of("enabled", true));
    }

    public void disable() {
        callEndpoint(ImmutableMap.of("enabled", false));
    }

    /**
     * Serialises the map into a JSON body, for example {"enabled":true}, and sends it with PUT,
     * asking for JSON back.
     */
    private void callEndpoint(Map<String, Object> params) {
        try {
            resource("").accept(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new JSONObject(params).toString(), MediaType.APPLICATION_JSON_TYPE)
                    .put();
        } catch (UniformInterfaceException e) {
            // a 204 No Content response is treated as success
            if (e.getResponse().getStatus() != 204) {
                // Any status other than 204, such as 400 or 500, reaches the caller as the
                // original exception.
                throw e;
            }
        }
    }
}

/*
 * Reads the tail of the server log through a backdoor REST resource named jiraLog and returns the
 * response body as plain text.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.WebResource;

public class JiraLogBackdoorClient extends BaseBackdoorClient<JiraLogBackdoorClient> {

    public JiraLogBackdoorClient(final JIRAEnvironmentData env) {
        super(env);
    }

    public String tail(int lines) {
        // The line count is sent as the lines query parameter of a GET on jiraLog/tail.
        return resource().path("tail").queryParam("lines", Integer.toString(lines)).get(String.class);
    }

    private WebResource resource() {
        return baseBackDoorResource().path("jiraLog");
    }
}

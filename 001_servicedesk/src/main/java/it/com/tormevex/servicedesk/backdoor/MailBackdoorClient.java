/*
 * Drives the server's mail queue through two backdoor GETs under /rest/backdoor/1/mail.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class MailBackdoorClient extends RestClient {
    public MailBackdoorClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/backdoor/1/mail");
    }

    public int flushQueue() {
        // Returns the integer the server sends back.
        return resource("flushQueue").get(Integer.class);
    }

    public void wipeQueue() {
        // The integer reply is read and dropped.
        resource("wipeQueue").get(Integer.class);
    }

}

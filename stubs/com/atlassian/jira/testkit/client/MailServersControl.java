// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import java.util.HashMap;
import java.util.Map;

/** Mail servers: {backdoor}/mailServers. */
public class MailServersControl extends BackdoorControl<MailServersControl> {
    public MailServersControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    /** Points outgoing mail at an SMTP server on localhost at the given port. */
    public void addSmtpServer(String from, String prefix, int port) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", "Local SMTP");
        body.put("from", from);
        body.put("prefix", prefix);
        body.put("serverName", "localhost");
        body.put("port", String.valueOf(port));
        json(createResource().path("mailServers").path("smtp")).post(body);
    }
}

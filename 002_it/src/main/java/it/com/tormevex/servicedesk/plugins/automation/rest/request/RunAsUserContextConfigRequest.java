// Own model: who a rule set runs as: the current user or a specific one (then with its config).
package it.com.tormevex.servicedesk.plugins.automation.rest.request;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RunAsUserContextConfigRequest {
    private final String type;
    private final UserContextConfigRequest userContextConfig;

    public RunAsUserContextConfigRequest(String type, UserContextConfigRequest userContextConfig) {
        this.type = type;
        this.userContextConfig = userContextConfig;
    }
}

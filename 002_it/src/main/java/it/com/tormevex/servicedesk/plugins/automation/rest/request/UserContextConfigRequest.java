// Own model: the user a rule set runs as when that is a specific user.
package it.com.tormevex.servicedesk.plugins.automation.rest.request;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UserContextConfigRequest {
    private final String userKey;

    public UserContextConfigRequest(String userKey) {
        this.userKey = userKey;
    }
}

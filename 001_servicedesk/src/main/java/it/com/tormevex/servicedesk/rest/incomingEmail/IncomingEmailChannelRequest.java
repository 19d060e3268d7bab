/*
 * Holds the settings for an incoming email channel: the target project and request type, the mail
 * account credentials, protocol, host and port, and an on-demand flag. Jackson auto-detection
 * exposes each getter as a property.
 */
package it.com.tormevex.servicedesk.rest.incomingEmail;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class IncomingEmailChannelRequest {
    private final Long projectId;
    private final int requestTypeId;
    private final String email;
    private final String userpass;
    private final String protocol;
    private final String host;
    /**
     * The port is kept as a String exactly as passed and is never parsed here.
     */
    private final String port;
    private final boolean isOnDemand;

    public IncomingEmailChannelRequest(Long projectId, int requestTypeId, String userpass, String protocol, String host, String port, boolean isOnDemand) {
        this.projectId = projectId;
        this.requestTypeId = requestTypeId;
        this.userpass = userpass;
        // The address is derived from userpass rather than passed in, so a userpass of "support"
        // yields "support@localhost".
        this.email = userpass + "@localhost";
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.isOnDemand = isOnDemand;
    }

    public Long getProjectId() {
        return projectId;
    }

    public int getRequestTypeId() {
        return requestTypeId;
    }

    public String getEmail() {
        return email;
    }

    public String getUserpass() {
        return userpass;
    }

    public String getProtocol() { return protocol; }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public boolean getIsOnDemand() {
        return isOnDemand;
    };
}

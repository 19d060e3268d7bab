// Product test framework (own code): the email channel a project admin adds (mail account and the request type its mail raises).
package com.atlassian.servicedesk.webtest.json.models.emailsettings;

/**
 * Mutable request body filled through setters, with no validation here. String fields never set
 * stay null, and requestTypeId and port stay 0.
 */
public class AddEmailSettingRequest {
    private String emailAddress;
    /**
     * Sets which request type is raised from mail that arrives at this address.
     */
    private long requestTypeId;
    private String username;
    private String password;
    /**
     * protocol, host and port tell where the mail account is reached. All three are sent exactly
     * as set.
     */
    private String protocol;
    private String host;
    private int port;

    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    public long getRequestTypeId() { return requestTypeId; }
    public void setRequestTypeId(long requestTypeId) { this.requestTypeId = requestTypeId; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
}

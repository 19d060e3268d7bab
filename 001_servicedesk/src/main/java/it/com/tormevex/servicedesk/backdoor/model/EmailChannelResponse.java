// Own model: the email channel the incoming email backdoor added.
package it.com.tormevex.servicedesk.backdoor.model;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class EmailChannelResponse {
    private Long id;
    private String emailAddress;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
}

// Own model: the emails or usernames of customers to invite to a project.
package it.com.tormevex.servicedesk.client.customer;

import java.util.List;

public class CustomerInviteRequest {
    private final List<String> emails;

    public CustomerInviteRequest(List<String> emails) {
        this.emails = emails;
    }

    public List<String> getEmails() { return emails; }
}

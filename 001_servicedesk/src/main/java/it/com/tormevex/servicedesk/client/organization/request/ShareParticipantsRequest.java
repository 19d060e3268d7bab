// Own model: who a request is shared with (organizations, users, emails).
package it.com.tormevex.servicedesk.client.organization.request;

import java.util.List;

/**
 * Jackson bean with one list per kind of share target. Unknown keys are ignored.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ShareParticipantsRequest {
    /**
     * The property is spelled "organisationIds", and the JSON key follows the accessor name. Any
     * list left unset stays null.
     */
    private List<Integer> organisationIds;
    private List<String> usernames;
    private List<String> emails;

    public List<Integer> getOrganisationIds() { return organisationIds; }
    public void setOrganisationIds(List<Integer> organisationIds) { this.organisationIds = organisationIds; }
    public List<String> getUsernames() { return usernames; }
    public void setUsernames(List<String> usernames) { this.usernames = usernames; }
    public List<String> getEmails() { return emails; }
    public void setEmails(List<String> emails) { this.emails = emails; }
}

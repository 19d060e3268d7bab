/*
 * Wraps a single organisation id for a remove request; the id is set once in the constructor and
 * read through its getter.
 */
package it.com.tormevex.servicedesk.client.organization.request;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class RemoveOrganizationRequest {

    private int organisationId;

    public RemoveOrganizationRequest(int organisationId) {
        this.organisationId = organisationId;
    }

    public int getOrganisationId() {
        return organisationId;
    }
}

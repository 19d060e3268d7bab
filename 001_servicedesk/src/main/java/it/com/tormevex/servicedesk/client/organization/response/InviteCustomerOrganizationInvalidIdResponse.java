/*
 * Holds the set of organisation ids that a response reports back as invalid for an invite.
 */
package it.com.tormevex.servicedesk.client.organization.response;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class InviteCustomerOrganizationInvalidIdResponse {
    private Set<Integer> invalidOrganisationIds;

    /**
     * Leaves the set null; Jackson uses this no-argument constructor when it builds the object
     * from JSON.
     */
    public InviteCustomerOrganizationInvalidIdResponse(){}

    public InviteCustomerOrganizationInvalidIdResponse(Set<Integer> invalidOrganisationIds) {
        this.invalidOrganisationIds = invalidOrganisationIds;
    }

    public Set<Integer> getInvalidOrganisationIds() {
        return invalidOrganisationIds;
    }
}

/*
 * Describes a Jackson-serialised invite request that pairs names of organisations to create with
 * ids of existing ones; the constructor keeps the two given sets by reference, so later changes to
 * them show through the getters.
 */
package it.com.tormevex.servicedesk.client.organization.request;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class InviteCustomerOrganizationRequest {
    private Set<String> newOrganisationNames;
    private Set<Integer> existingOrganisationIds;

    public InviteCustomerOrganizationRequest(Set<String> newOrganisationNames, Set<Integer> existingOrganisationIds) {
        this.newOrganisationNames = newOrganisationNames;
        this.existingOrganisationIds = existingOrganisationIds;
    }

    public Set<String> getNewOrganisationNames() {
        return newOrganisationNames;
    }

    public Set<Integer> getExistingOrganisationIds() {
        return existingOrganisationIds;
    }
}

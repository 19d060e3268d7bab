/*
 * Carries the replacement organisation name for an update request, fixed at construction in a
 * final field and read through its getter.
 */
package it.com.tormevex.servicedesk.client.organization.request;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class UpdateOrganizationRequest {
    private final String newName;


    public UpdateOrganizationRequest(final String newName) {
        this.newName = newName;
    }

    public String getNewName() {
        return newName;
    }

}

/*
 * Models the JSON page payload for one customer organisation: the organisation itself, its
 * customer results, a group of permission and configuration flags, and a count of other projects.
 * Every field is marked for Jackson, which reads and writes the private fields directly and builds
 * instances through the implicit no-argument constructor. Keys absent from the JSON therefore
 * leave the defaults null, false or zero. Equality and hashing cover all eleven fields, while the
 * string form shows only six of them.
 */
package it.com.tormevex.servicedesk.client.organization.response;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class CustomerOrganizationPageResponse {

    /**
     * Compared through Objects.equals, so a null organisation here equals only a null organisation
     * in the other instance.
     */
    @JsonProperty
    private CustomerOrganizationResponse organisation;

    @JsonProperty
    private CustomerResultsResponse customerResults;

    @JsonProperty
    private boolean canManageOrganizations;

    @JsonProperty
    private boolean canDeleteOrganisations;

    @JsonProperty
    private boolean customerRoleMisconfigured;

    @JsonProperty
    private boolean outgoingMailConfigured;

    @JsonProperty
    private boolean canAdministerJIRA;

    @JsonProperty
    private boolean canAdminister;

    @JsonProperty
    private boolean readOnlyJIRA;

    /**
     * Held as a primitive long, so a count of zero cannot be told apart from the key being absent
     * in the JSON.
     */
    @JsonProperty
    private long numberOfOtherProjects;

    @JsonProperty
    private boolean usingLazyCustomerResults;

    public CustomerOrganizationResponse getOrganisation() {
        return organisation;
    }


    public void setOrganisation(CustomerOrganizationResponse organisation) {
        this.organisation = organisation;
    }

    public CustomerResultsResponse getCustomerResults() {
        return customerResults;
    }

    public void setCustomerResults(CustomerResultsResponse customerResults) {
        this.customerResults = customerResults;
    }


    public boolean isCanManageOrganizations() {
        return canManageOrganizations;
    }

    public void setCanManageOrganizations(boolean canManageOrganizations) {
        this.canManageOrganizations = canManageOrganizations;
    }

    public boolean isCanDeleteOrganisations() {
        return canDeleteOrganisations;
    }

    public void setCanDeleteOrganisations(boolean canDeleteOrganisations) {
        this.canDeleteOrganisations = canDeleteOrganisations;
    }

    public boolean isCustomerRoleMisconfigured() {
        return customerRoleMisconfigured;
    }

    public void setCustomerRoleMisconfigured(boolean customerRoleMisconfigured) {
        this.customerRoleMisconfigured = customerRoleMisconfigured;
    }

    public boolean isOutgoingMailConfigured() {
        return outgoingMailConfigured;
    }

    public void setOutgoingMailConfigured(boolean outgoingMailConfigured) {
        this.outgoingMailConfigured = outgoingMailConfigured;
    }

    public boolean isCanAdministerJIRA() {
        return canAdministerJIRA;
    }

    public void setCanAdministerJIRA(boolean canAdministerJIRA) {
        this.canAdministerJIRA = canAdministerJIRA;
    }

    public boolean isCanAdminister() {
        return canAdminister;
    }

    public void setCanAdminister(boolean canAdminister) {
        this.canAdminister = canAdminister;
    }

    public boolean isReadOnlyJIRA() {
        return readOnlyJIRA;
    }

    public void setReadOnlyJIRA(boolean readOnlyJIRA) {
        this.readOnlyJIRA = readOnlyJIRA;
    }

    public long getNumberOfOtherProjects() {
        return numberOfOtherProjects;
    }

    public void setNumberOfOtherProjects(long numberOfOtherProjects) {
        this.numberOfOtherProjects = numberOfOtherProjects;
    }

    public boolean isUsingLazyCustomerResults() {
        return usingLazyCustomerResults;
    }

    public void setUsingLazyCustomerResults(boolean usingLazyCustomerResults) {
        this.usingLazyCustomerResults = usingLazyCustomerResults;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // instance of this class, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        CustomerOrganizationPageResponse that = (CustomerOrganizationPageResponse) o;
        // Primitive flags passed to Objects.equals are boxed first, and Boolean and Long compare
        // by value, so this gives the same result as ==; for example, two counts of 500L are equal
        // even though each boxes to a separate Long object.
        return canManageOrganizations == that.canManageOrganizations &&
                canDeleteOrganisations == that.canDeleteOrganisations &&
                usingLazyCustomerResults == that.usingLazyCustomerResults &&
                Objects.equals(organisation, that.organisation) &&
                Objects.equals(customerRoleMisconfigured, that.customerRoleMisconfigured) &&
                Objects.equals(outgoingMailConfigured, that.outgoingMailConfigured) &&
                Objects.equals(canAdministerJIRA, that.canAdministerJIRA) &&
                Objects.equals(canAdminister, that.canAdminister) &&
                Objects.equals(readOnlyJIRA, that.readOnlyJIRA) &&
                Objects.equals(customerResults, that.customerResults) &&
                Objects.equals(numberOfOtherProjects, that.numberOfOtherProjects);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal objects always get equal
        // hash codes; the field order differs from equals, but only the set of fields matters for
        // that contract.
        return Objects.hash(organisation, customerResults, usingLazyCustomerResults, canManageOrganizations,
                canDeleteOrganisations, customerRoleMisconfigured, outgoingMailConfigured, canAdministerJIRA,
                canAdminister, readOnlyJIRA, numberOfOtherProjects);
    }

    @Override
    public String toString() {
        // Lists only the organisation, the customer results, the manage and delete flags, the
        // project count and the lazy flag; the mail, role, read-only and administer flags never
        // appear in the output.
        return MoreObjects.toStringHelper(this)
                .add("organisation", organisation)
                .add("customerResults", customerResults)
                .add("canManageOrganizations", canManageOrganizations)
                .add("canDeleteOrganisations", canDeleteOrganisations)
                .add("numberOfOtherProjects", numberOfOtherProjects)
                .add("usingLazyCustomerResults", usingLazyCustomerResults)
                .toString();
    }
}

/*
 * Represents an organisation with its id, name and user count as read from JSON.
 */
package it.com.tormevex.servicedesk.client.organization.response;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class OrganizationWithMemberCountResponse {
    private int id;
    private String name;
    private int numberOfUsers;

    public OrganizationWithMemberCountResponse(@JsonProperty("id") int id,
                                               @JsonProperty("name") String name,
                                               @JsonProperty("numberOfUsers") int numberOfUsers) {
        this.id = id;
        this.name = name;
        this.numberOfUsers = numberOfUsers;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfUsers() {
        return numberOfUsers;
    }

    @Override
    public boolean equals(Object o) {
        // Reflection compares every non-static, non-transient field, so two responses are equal
        // only when id, name and member count all match; hashCode reads the same fields.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}

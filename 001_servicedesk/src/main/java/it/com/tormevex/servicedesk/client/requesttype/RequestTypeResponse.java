/*
 * Jackson model of a request type, including its issue type, descriptions, order, project id and
 * groups. Jackson fills it through the deprecated empty constructor. Tests build expected values
 * with the Builder, often starting from an existing response through builder(data) and changing a
 * few fields. Equality, hashing and toString all use the same nine properties, so a built
 * expectation can be compared directly with a deserialized response.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import com.atlassian.jira.issue.fields.rest.json.beans.IssueTypeJsonBean;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.client.group.GroupResponse;

import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Properties in the JSON that this class does not declare are skipped during reading instead of
 * causing an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestTypeResponse
{
    @JsonProperty
    private String name;

    @JsonProperty
    private int id;

    @JsonProperty
    private long icon;

    @JsonProperty
    private IssueTypeJsonBean issueType;

    @JsonProperty
    private String description;

    @JsonProperty
    private String descriptionHtml;

    @JsonProperty
    private int order;

    @JsonProperty
    private long projectId;

    @JsonProperty
    private List<GroupResponse> groups;

    @Deprecated
    public RequestTypeResponse()
    {
        // for deserialization
    }

    /**
     * Groups are copied into an ImmutableList. Later changes to the caller's list do not show
     * here, and a null element makes Guava throw a NullPointerException. A null list stays null.
     */
    protected RequestTypeResponse(String name, int id, long icon, IssueTypeJsonBean issueType, String description, String descriptionHtml, int order,
                                  long projectId, List<GroupResponse> groups)
    {
        this.name = name;
        this.id = id;
        this.icon = icon;
        this.issueType = issueType;
        this.description = description;
        this.descriptionHtml = descriptionHtml;
        this.order = order;
        this.projectId = projectId;
        this.groups = groups != null ? ImmutableList.copyOf(groups) : null;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public long getIcon()
    {
        return icon;
    }

    public void setIcon(long icon)
    {
        this.icon = icon;
    }

    public IssueTypeJsonBean getIssueType()
    {
        return issueType;
    }

    public void setIssueType(IssueTypeJsonBean issueType)
    {
        this.issueType = issueType;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescriptionHtml()
    {
        return descriptionHtml;
    }

    public void setDescriptionHtml(String descriptionHtml)
    {
        this.descriptionHtml = descriptionHtml;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public long getProjectId()
    {
        return projectId;
    }

    public void setProjectId(long projectId)
    {
        this.projectId = projectId;
    }

    /**
     * A list set through the constructor or setGroups is immutable, so adding to the returned list
     * throws UnsupportedOperationException.
     */
    public List<GroupResponse> getGroups()
    {
        return groups;
    }

    public void setGroups(List<GroupResponse> groups)
    {
        this.groups = groups != null ? ImmutableList.copyOf(groups) : null;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static Builder builder(RequestTypeResponse data)
    {
        return new Builder(data);
    }

    /**
     * The getClass check means a subclass instance never equals a plain instance. The groups
     * comparison follows List.equals, so the same groups in a different order count as unequal.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        final RequestTypeResponse that = (RequestTypeResponse) o;
        return Objects.equals(getName(), that.getName())
                && Objects.equals(getId(), that.getId())
                && Objects.equals(getIcon(), that.getIcon())
                && Objects.equals(getIssueType(), that.getIssueType())
                && Objects.equals(getDescription(), that.getDescription())
                && Objects.equals(getDescriptionHtml(), that.getDescriptionHtml())
                && Objects.equals(getOrder(), that.getOrder())
                && Objects.equals(getProjectId(), that.getProjectId())
                && Objects.equals(getGroups(), that.getGroups());
    }

    /**
     * Hashes the same properties that equals compares, so equal responses hash alike.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(getName(), getId(), getIcon(), getIssueType(), getDescription(), getDescriptionHtml(), getOrder(), getProjectId(), getGroups());
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("name", getName())
                .add("id", getId())
                .add("icon", getIcon())
                .add("issueType", getIssueType())
                .add("description", getDescription())
                .add("descriptionHtml", getDescriptionHtml())
                .add("order", getOrder())
                .add("projectId", getProjectId())
                .add("groups", getGroups())
                .toString();
    }

    public static final class Builder
    {
        private String name;
        private int id;
        private long icon;
        private IssueTypeJsonBean issueType;
        private String description;
        private String descriptionHtml;
        private int order;
        private long projectId;
        /**
         * Starts as an empty ArrayList so addGroup works without a prior setGroups.
         */
        private List<GroupResponse> groups = Lists.newArrayList();

        private Builder()
        {
        }

        /**
         * Copies groups into a new mutable list so addGroup never touches the source's immutable
         * list. A null source list becomes empty. As a result, a response with null groups rebuilt
         * through builder(r).build() has groups [] and is not equal to r.
         */
        private Builder(final RequestTypeResponse initialData)
        {
            this.name = initialData.getName();
            this.id = initialData.getId();
            this.icon = initialData.getIcon();
            this.issueType = initialData.getIssueType();
            this.description = initialData.getDescription();
            this.descriptionHtml = initialData.getDescriptionHtml();
            this.order = initialData.getOrder();
            this.projectId = initialData.getProjectId();
            this.groups = initialData.getGroups() != null ? Lists.newArrayList(initialData.getGroups()) : Lists.newArrayList();
        }

        public Builder setName(final String name)
        {
            this.name = name;
            return this;
        }

        public Builder setId(final int id)
        {
            this.id = id;
            return this;
        }

        public Builder setIcon(final long icon)
        {
            this.icon = icon;
            return this;
        }

        public Builder setIssueType(final IssueTypeJsonBean issueType)
        {
            this.issueType = issueType;
            return this;
        }

        public Builder setDescription(final String description)
        {
            this.description = description;
            return this;
        }

        public Builder setDescriptionHtml(final String descriptionHtml)
        {
            this.descriptionHtml = descriptionHtml;
            return this;
        }

        public Builder setOrder(final int order)
        {
            this.order = order;
            return this;
        }

        public Builder setProjectId(final long projectId)
        {
            this.projectId = projectId;
            return this;
        }

        /**
         * Keeps the caller's list itself rather than a copy. Later addGroup calls add to that
         * list, which throws for an immutable list such as one from getGroups(). After
         * setGroups(null), addGroup throws NullPointerException and build yields null groups.
         */
        public Builder setGroups(final List<GroupResponse> groups)
        {
            this.groups = groups;
            return this;
        }

        public Builder addGroup(GroupResponse group)
        {
            this.groups.add(group);
            return this;
        }

        /**
         * Adds the groups one at a time through addGroup, in iteration order. The same list rules
         * apply, and a null iterable throws NullPointerException.
         */
        public Builder addGroups(Iterable<GroupResponse> groups)
        {
            for (GroupResponse group : groups)
            {
                addGroup(group);
            }
            return this;
        }

        /**
         * The constructor takes an immutable snapshot of groups. Builder changes after this call
         * do not affect the built response, and build can be called again to produce another
         * response.
         */
        public RequestTypeResponse build()
        {
            return new RequestTypeResponse(name, id, icon, issueType, description, descriptionHtml, order, projectId, groups);
        }
    }
}

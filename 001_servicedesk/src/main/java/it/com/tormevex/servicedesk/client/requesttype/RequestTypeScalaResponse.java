/*
 * Carries one request type as a JSON data object. Jackson fills it through the no-argument
 * constructor and the annotated fields, while Java code builds it with Builder, which gathers
 * values in its own fields and passes them all to the protected constructor in build(). Group
 * lists that come in through the constructor or setGroups are copied into immutable lists, so the
 * caller can no longer change what the object holds. builder(existing) copies every value back
 * into a fresh Builder, which gives a changed variant without touching the original. Equality,
 * hashing and the string form all cover the same seventeen values.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class RequestTypeScalaResponse {
    @JsonProperty
    private long id;
    @JsonProperty
    private int cvId;
    @JsonProperty
    private String portalKey;
    @JsonProperty
    private long portalId;
    @JsonProperty
    private long projectId;
    @JsonProperty
    private String key;
    @JsonProperty
    private long icon;
    @JsonProperty
    private long issueType;
    @JsonProperty
    private String issueTypeName;
    @JsonProperty
    private String name;
    @JsonProperty
    private String description;
    @JsonProperty
    private String descriptionHtml;
    @JsonProperty
    private String helpText;
    @JsonProperty
    private String helpTextHtml;
    @JsonProperty
    private int order;
    @JsonProperty
    private boolean usedByEmailSettings;
    /**
     * May be null: it stays null after the no-argument constructor and when null is passed in.
     * When set through the constructor or setGroups it is an ImmutableList, so callers of
     * getGroups cannot add to it.
     */
    @JsonProperty
    private List<RequestTypeGroupJSON> groups;

    /**
     * Constructor for JSON
     */
    @Deprecated
    public RequestTypeScalaResponse() {
    }

    /**
     * Protected, so it is reached from Builder.build(), subclasses or same-package code. Every
     * value is stored as given except groups, which is copied.
     */
    protected RequestTypeScalaResponse(final long id, final int cvId, final String portalKey, final long portalId,
                                       final long projectId, final String key, final long icon, final long issueType, final String issueTypeName,
                                       final String name, final String description, final String descriptionHtml, final String helpText,
                                       final String helpTextHtml, final int order, final boolean usedByEmailSettings,
                                       final List<RequestTypeGroupJSON> groups) {
        this.id = id;
        this.cvId = cvId;
        this.portalKey = portalKey;
        this.portalId = portalId;
        this.projectId = projectId;
        this.key = key;
        this.icon = icon;
        this.issueType = issueType;
        this.issueTypeName = issueTypeName;
        this.name = name;
        this.description = description;
        this.descriptionHtml = descriptionHtml;
        this.helpText = helpText;
        this.helpTextHtml = helpTextHtml;
        this.order = order;
        this.usedByEmailSettings = usedByEmailSettings;
        // ImmutableList.copyOf takes a snapshot, so later changes to the Builder's list do not
        // reach this object. It throws NullPointerException if any element is null, for example
        // after addGroup(null).
        this.groups = groups == null ? null : ImmutableList.copyOf(groups);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCvId() {
        return cvId;
    }

    public void setCvId(int cvId) {
        this.cvId = cvId;
    }

    public String getPortalKey() {
        return portalKey;
    }

    public void setPortalKey(String portalKey) {
        this.portalKey = portalKey;
    }

    public long getPortalId() {
        return portalId;
    }

    public void setPortalId(long portalId) {
        this.portalId = portalId;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getIcon() {
        return icon;
    }

    public void setIcon(long icon) {
        this.icon = icon;
    }

    public long getIssueType() {
        return issueType;
    }

    public void setIssueType(long issueType) {
        this.issueType = issueType;
    }

    public String getIssueTypeName() {
        return issueTypeName;
    }

    public void setIssueTypeName(String issueTypeName) {
        this.issueTypeName = issueTypeName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public String getHelpTextHtml() {
        return helpTextHtml;
    }

    public void setHelpTextHtml(String helpTextHtml) {
        this.helpTextHtml = helpTextHtml;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean getUsedByEmailSettings() {
        return usedByEmailSettings;
    }

    public void setUsedByEmailSettings(boolean usedByEmailSettings) {
        this.usedByEmailSettings = usedByEmailSettings;
    }

    public List<RequestTypeGroupJSON> getGroups() {
        return groups;
    }

    /**
     * Follows the same rule as the constructor: null stays null and any other list is copied into
     * an ImmutableList, so the list passed in remains the caller's own.
     */
    public void setGroups(List<RequestTypeGroupJSON> groups) {
        this.groups = groups == null ? null : ImmutableList.copyOf(groups);
    }

    /**
     * A new Builder starts with all numbers at zero, usedByEmailSettings false, strings null and
     * an empty, mutable group list.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies every value of data into a new Builder, and later builder calls never change data
     * itself.
     */
    public static Builder builder(final RequestTypeScalaResponse data) {
        return new Builder(data);
    }

    /**
     * The getClass check means an instance of a subclass is never equal to an instance of this
     * class, even with identical values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RequestTypeScalaResponse that = (RequestTypeScalaResponse) o;
        // Groups compare by contents in order, so the lists [a, b] and [b, a] make two objects
        // unequal. Primitive values are boxed by Objects.equals and compared by value.
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(getCvId(), that.getCvId()) &&
                Objects.equals(getPortalKey(), that.getPortalKey()) &&
                Objects.equals(getPortalId(), that.getPortalId()) &&
                Objects.equals(getProjectId(), that.getProjectId()) &&
                Objects.equals(getKey(), that.getKey()) &&
                Objects.equals(getIcon(), that.getIcon()) &&
                Objects.equals(getIssueType(), that.getIssueType()) &&
                Objects.equals(getIssueTypeName(), that.getIssueTypeName()) &&
                Objects.equals(getName(), that.getName()) &&
                Objects.equals(getDescription(), that.getDescription()) &&
                Objects.equals(getDescriptionHtml(), that.getDescriptionHtml()) &&
                Objects.equals(getHelpText(), that.getHelpText()) &&
                Objects.equals(getHelpTextHtml(), that.getHelpTextHtml()) &&
                Objects.equals(getOrder(), that.getOrder()) &&
                Objects.equals(getUsedByEmailSettings(), that.getUsedByEmailSettings()) &&
                Objects.equals(getGroups(), that.getGroups());
    }

    /**
     * Hashes exactly the values that equals compares, so equal objects always get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getId(), getCvId(), getPortalKey(), getPortalId(), getProjectId(), getKey(), getIcon(), getIssueType(), getIssueTypeName(), getName(), getDescription(), getDescriptionHtml(), getHelpText(), getHelpTextHtml(), getOrder(), getUsedByEmailSettings(), getGroups());
    }

    /**
     * The output includes the HTML texts and the whole group list, so the string can be long.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", getId())
                .add("cvId", getCvId())
                .add("portalKey", getPortalKey())
                .add("portalId", getPortalId())
                .add("projectId", getProjectId())
                .add("key", getKey())
                .add("icon", getIcon())
                .add("issueType", getIssueType())
                .add("issueTypeName", getIssueTypeName())
                .add("name", getName())
                .add("description", getDescription())
                .add("descriptionHtml", getDescriptionHtml())
                .add("helpText", getHelpText())
                .add("helpTextHtml", getHelpTextHtml())
                .add("order", getOrder())
                .add("usedByEmailSettings", getUsedByEmailSettings())
                .add("groups", getGroups())
                .toString();
    }

    /**
     * Holds values in mutable fields, and each setter returns this same builder so calls chain.
     * build() can be called more than once, and each call makes a new object from the current
     * values.
     */
    public static final class Builder {
        private long id;
        private int cvId;
        private String portalKey;
        private long portalId;
        private long projectId;
        private String key;
        private long icon;
        private long issueType;
        private String issueTypeName;
        private String name;
        private String description;
        private String descriptionHtml;
        private String helpText;
        private String helpTextHtml;
        private int order;
        private boolean usedByEmailSettings;
        /**
         * Starts as an empty ArrayList so that addGroup works without an earlier setGroups.
         */
        private List<RequestTypeGroupJSON> groups = Lists.newArrayList();

        private Builder() {
        }

        private Builder(RequestTypeScalaResponse initialData) {
            this.id = initialData.getId();
            this.cvId = initialData.getCvId();
            this.portalKey = initialData.getPortalKey();
            this.portalId = initialData.getPortalId();
            this.projectId = initialData.getProjectId();
            this.key = initialData.getKey();
            this.icon = initialData.getIcon();
            this.issueType = initialData.getIssueType();
            this.issueTypeName = initialData.getIssueTypeName();
            this.name = initialData.getName();
            this.description = initialData.getDescription();
            this.descriptionHtml = initialData.getDescriptionHtml();
            this.helpText = initialData.getHelpText();
            this.helpTextHtml = initialData.getHelpTextHtml();
            this.order = initialData.getOrder();
            this.usedByEmailSettings = initialData.getUsedByEmailSettings();
            // Lists.newArrayList rejects a null iterable with NullPointerException, so the source
            // object's groups must not be null here. The copy is mutable, so addGroup can extend
            // it.
            this.groups = Lists.newArrayList(initialData.getGroups());
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setCvId(int cvId) {
            this.cvId = cvId;
            return this;
        }

        public Builder setPortalKey(String portalKey) {
            this.portalKey = portalKey;
            return this;
        }

        public Builder setPortalId(long portalId) {
            this.portalId = portalId;
            return this;
        }

        public Builder setProjectId(long projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setIcon(long icon) {
            this.icon = icon;
            return this;
        }

        public Builder setIssueType(long issueType) {
            this.issueType = issueType;
            return this;
        }

        public Builder setIssueTypeName(String issueTypeName) {
            this.issueTypeName = issueTypeName;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setDescriptionHtml(String descriptionHtml) {
            this.descriptionHtml = descriptionHtml;
            return this;
        }

        public Builder setHelpText(String helpText) {
            this.helpText = helpText;
            return this;
        }

        public Builder setHelpTextHtml(String helpTextHtml) {
            this.helpTextHtml = helpTextHtml;
            return this;
        }

        public Builder setOrder(int order) {
            this.order = order;
            return this;
        }

        public Builder setUsedByEmailSettings(boolean usedByEmailSettings) {
            this.usedByEmailSettings = usedByEmailSettings;
            return this;
        }

        /**
         * The list is stored as given, not copied, so a later addGroup appends to the caller's own
         * list. An unmodifiable list makes addGroup throw UnsupportedOperationException, and null
         * makes it throw NullPointerException.
         */
        public Builder setGroups(List<RequestTypeGroupJSON> groups) {
            this.groups = groups;
            return this;
        }

        /**
         * Appends to whichever list is current: the default ArrayList, the copy taken from an
         * existing object, or the list given to setGroups.
         */
        public Builder addGroup(RequestTypeGroupJSON group) {
            this.groups.add(group);
            return this;
        }

        /**
         * Adds the elements in iteration order, so adding [a, b] to an existing [c] gives [c, a,
         * b]. A null iterable throws NullPointerException when the loop starts.
         */
        public Builder addGroups(Iterable<RequestTypeGroupJSON> groups) {
            for (RequestTypeGroupJSON group : groups) {
                addGroup(group);
            }
            return this;
        }

        /**
         * The constructor copies groups, so further addGroup calls on this builder do not affect
         * the object built here.
         */
        public RequestTypeScalaResponse build() {
            return new RequestTypeScalaResponse(id, cvId, portalKey, portalId, projectId, key, icon, issueType, issueTypeName, name, description, descriptionHtml, helpText, helpTextHtml, order, usedByEmailSettings, groups);
        }
    }
}

/*
 * Jackson payload for creating a request type, holding a name, an icon id, an issue type id, a
 * description and an order. Instances come from the nested Builder or from subclasses through the
 * protected constructor, and the setters change them afterwards. @JsonProperty on each private
 * field makes Jackson use the fields directly.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * When Jackson reads JSON into this type, it skips properties that have no matching field or
 * setter instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestTypeCreateRequest
{
    @JsonProperty
    private String name;

    @JsonProperty
    private long icon;

    @JsonProperty
    private long issueTypeId;

    @JsonProperty
    private String description;

    @JsonProperty
    private int order;

    /**
     * Takes each value as given, with no validation. Null strings and zero ids are stored
     * unchanged.
     */
    protected RequestTypeCreateRequest(
            String name, long icon, long issueTypeId, String description, int order)
    {
        this.name = name;
        this.icon = icon;
        this.issueTypeId = issueTypeId;
        this.description = description;
        this.order = order;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setIssueType(long issueType)
    {
        this.issueTypeId = issueType;
    }

    public void setIcon(long icon)
    {
        this.icon = icon;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public long getIssueType()
    {
        return issueTypeId;
    }

    public long getIcon()
    {
        return icon;
    }

    public String getDescription()
    {
        return description;
    }

    public int getOrder()
    {
        return order;
    }

    /**
     * Each setter returns this, so calls can be chained. Anything left unset keeps its Java
     * default. For example, new Builder().name("A").order(2).build() gives icon 0, issueTypeId 0
     * and a null description.
     */
    public static class Builder
    {
        private String name;
        private long icon;
        private long issueTypeId;
        private String description;
        private int order;


        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder icon(long icon)
        {
            this.icon = icon;
            return this;
        }

        public Builder issueTypeId(long issueTypeId)
        {
            this.issueTypeId = issueTypeId;
            return this;
        }

        public Builder description(String description)
        {
            this.description = description;
            return this;
        }

        public Builder order(int order)
        {
            this.order = order;
            return this;
        }


        /**
         * Copies the current values into a new request, so later builder calls do not change a
         * request that was already built.
         */
        public RequestTypeCreateRequest build()
        {
            return new RequestTypeCreateRequest(
                    name,
                    icon,
                    issueTypeId,
                    description,
                    order);
        }
    }
}

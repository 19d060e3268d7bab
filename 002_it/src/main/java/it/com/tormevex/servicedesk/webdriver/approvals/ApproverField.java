/*
 * Immutable pair of a custom field's id and name.
 */
package it.com.tormevex.servicedesk.webdriver.approvals;

public class ApproverField
{

    private final String customFieldId;
    private final String name;

    public ApproverField(String customFieldId, String name)
    {
        this.customFieldId = customFieldId;
        this.name = name;
    }

    public String getCustomFieldId()
    {
        return customFieldId;
    }

    /**
     * Returns the number after the first underscore, so customfield_10500 gives 10500. An id
     * without an underscore, or with a non-numeric part, throws.
     */
    public Long getCustomFieldIdAsLong()
    {
        return Long.valueOf(customFieldId.split("_")[1]);
    }

    public String getName()
    {
        return name;
    }
}

/*
 * Collects the fields of an approval-creation request through chained setters and turns them into
 * a JSON string. buildJson nests the custom field id under "approvers" and the condition type and
 * value under "conditions", next to the top-level name and statusId.
 */
package it.com.tormevex.servicedesk.client.approvals.request;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;

public class ApprovalCreateRequestJSONBuilder
{
    private String name;
    private String statusId;
    private String customFieldId;
    private String conditionType;
    private String conditionValue;

    public ApprovalCreateRequestJSONBuilder setName(String name)
    {
        this.name = name;
        return this;
    }

    public ApprovalCreateRequestJSONBuilder setStatusId(String statusId)
    {
        this.statusId = statusId;
        return this;
    }

    public ApprovalCreateRequestJSONBuilder setCustomFieldId(String customFieldId)
    {
        this.customFieldId = customFieldId;
        return this;
    }

    public ApprovalCreateRequestJSONBuilder setConditionType(String conditionType)
    {
        this.conditionType = conditionType;
        return this;
    }

    public ApprovalCreateRequestJSONBuilder setConditionValue(String conditionValue)
    {
        this.conditionValue = conditionValue;
        return this;
    }

    public String buildJson()
    {
        // Approvers carry only the custom field id, giving {"customField": id}.
        Map<String, Object> approversMaps = Maps.newHashMap();
        approversMaps.put("customField", customFieldId);

        Map<String, Object> conditionMaps = Maps.newHashMap();
        conditionMaps.put("conditionType", conditionType);
        conditionMaps.put("conditionValue", conditionValue);

        try
        {
            // Each setter returns this, so the fields can be set in any order before this call;
            // the maps passed to put become nested JSON objects.
            return new JSONObject()
                    .put("name", name)
                    .put("statusId", statusId)
                    .put("approvers", approversMaps)
                    .put("conditions", conditionMaps)
                    .toString();
        }
        catch (JSONException ex)
        {
            // A JSONException yields an empty string instead of an exception reaching the caller.
            return "";
        }

    }
}

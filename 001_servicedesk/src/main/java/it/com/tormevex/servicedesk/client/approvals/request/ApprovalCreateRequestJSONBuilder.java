/*
 * Builds the JSON body for creating an approval from values set through chained setters. Each
 * setter stores one field and returns this, so calls can be chained in any order before buildJson.
 * The approver custom field is nested under "approvers", and the condition type and value under
 * "conditions", for example {"name":..., "statusId":..., "approvers":{"customField":...},
 * "conditions":{"conditionType":..., "conditionValue":...}}.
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
        Map<String, Object> approversMaps = Maps.newHashMap();
        approversMaps.put("customField", customFieldId);
        Map<String, Object> conditionMaps = Maps.newHashMap();
        conditionMaps.put("conditionType", conditionType);
        conditionMaps.put("conditionValue", conditionValue);
        // Nested maps are HashMaps, so key order inside "approvers" and "conditions" in the output
        // is not fixed.
        String jsonString = null;
        try
        {
            jsonString = new JSONObject()
                .put("name", name)
                .put("statusId", statusId)
                .put("approvers", approversMaps)
                .put("conditions", conditionMaps).toString();
        }
        catch (JSONException ex)
        {
            // A JSONException gives an empty string instead of an exception, so callers must treat
            // "" as a build failure.
            return "";
        }
        return jsonString;
    }
}

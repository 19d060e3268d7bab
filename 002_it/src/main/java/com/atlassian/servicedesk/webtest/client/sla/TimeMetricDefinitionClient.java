// Product test framework (own code): client of the start, pause and stop conditions of an SLA metric and of the conditions available.
package com.atlassian.servicedesk.webtest.client.sla;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricDefinitionEntry;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricDefinitionRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.google.common.collect.ImmutableMap;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.List;
import java.util.Map;
import javax.ws.rs.core.MediaType;

/**
 * Lists, adds and removes the conditions of one SLA metric's definition and lists the conditions a
 * project offers; every condition travels as the same four-key body of plugin key, factory key,
 * condition id and condition type.
 */
public class TimeMetricDefinitionClient extends RestClient {
    /**
     * Used as both Accept and Content-Type when a DELETE with a body is built directly on the
     * Jersey resource.
     */
    private static final MediaType JSON = MediaType.APPLICATION_JSON_TYPE;

    public TimeMetricDefinitionClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    /** Conditions are listed, added and removed all on this one URL. */
    private static String definitionUrl(String projectKey, long metricId) {
        // For example, project "ABC" and metric 7 give "ABC/sla/metric/7/definition".
        return projectKey + "/sla/metric/" + metricId + "/definition";
    }

    private static String availableUrl(String projectKey) {
        // This path is project-wide rather than per metric, so both the hit list and the match
        // list come from "ABC/sla/conditions/available" for project "ABC".
        return projectKey + "/sla/conditions/available";
    }

    private static Map<String, String> condition(String pluginKey, String factoryKey, String conditionId, String conditionType) {
        // Adding and removing both build their bodies here, so they send identical keys; a null
        // argument makes ImmutableMap.of throw NullPointerException before any request is sent.
        return ImmutableMap.of("pluginKey", pluginKey, "factoryKey", factoryKey, "conditionId", conditionId, "conditionType", conditionType);
    }

    public TimeMetricDefinitionRequest getAllMetricConditions(String projectKey, long metricId) {
        // The current conditions are read into a TimeMetricDefinitionRequest model.
        return getJSONOKResult(definitionUrl(projectKey, metricId), TimeMetricDefinitionRequest.class);
    }

    public void addMetricCondition(String projectKey, long metricId, String pluginKey, String factoryKey, String conditionId, String conditionType) {
        String url = definitionUrl(projectKey, metricId);
        // The answer is read only as a plain String and passed to ok with the URL; nothing is
        // returned, so a test that needs the new state must call getAllMetricConditions.
        ok(url, postJSON(url, condition(pluginKey, factoryKey, conditionId, conditionType), String.class));
    }

    public ErrorCollectionResponse addMetricConditionWithError(String projectKey, long metricId, String pluginKey, String factoryKey,
                                                               String conditionId, String conditionType, int expectedStatus) {
        String url = definitionUrl(projectKey, metricId);
        return postJSONErrorResult(url, condition(pluginKey, factoryKey, conditionId, conditionType), expectedStatus, ErrorCollectionResponse.class);
    }

    /**
     * A condition is named by plugin, factory, condition id and type, the same values used when adding it.
     */
    public void removeMetricCondition(String projectKey, long metricId, String pluginKey, String factoryKey, String conditionId, String conditionType) {
        // Goes through the base class's deleteNoResponse with the condition map as the body,
        // unlike the error variant below, which builds its DELETE by hand.
        deleteNoResponse(definitionUrl(projectKey, metricId), condition(pluginKey, factoryKey, conditionId, conditionType));
    }

    public ErrorCollectionResponse removeMetricConditionWithError(String projectKey, long metricId, String pluginKey, String factoryKey,
                                                                  String conditionId, String conditionType, int expectedStatus) {
        String url = definitionUrl(projectKey, metricId);
        // Builds a DELETE that carries a JSON body: the condition map is passed through
        // getJsonValue, and the raw ClientResponse goes to expectError with the expected status,
        // which reads the error body.
        return expectError(url, resource(url).accept(JSON).type(JSON).delete(ClientResponse.class, getJsonValue(condition(pluginKey, factoryKey, conditionId, conditionType))),
                expectedStatus, ErrorCollectionResponse.class);
    }

    public List<TimeMetricDefinitionEntry> getAvailableHitConditions(String projectKey) {
        // Each call fetches the whole available-conditions answer and keeps only one of its two
        // lists, so getting hit and match conditions takes two requests.
        return getJSONOKResult(availableUrl(projectKey), AvailableConditions.class).hitConditions;
    }

    public List<TimeMetricDefinitionEntry> getAvailableMatchConditions(String projectKey) {
        return getJSONOKResult(availableUrl(projectKey), AvailableConditions.class).matchConditions;
    }

    public ErrorCollectionResponse getAvailableConditionsWithError(String projectKey, int expectedStatus) {
        String url = availableUrl(projectKey);
        return getJSONErrorResult(url, expectedStatus, ErrorCollectionResponse.class);
    }

    /**
     * Unknown keys are ignored, and a list missing from the answer stays null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AvailableConditions {
        @JsonProperty public List<TimeMetricDefinitionEntry> hitConditions;
        @JsonProperty public List<TimeMetricDefinitionEntry> matchConditions;
    }
}

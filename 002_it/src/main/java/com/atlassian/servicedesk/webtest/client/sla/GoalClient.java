// Product test framework (own code): client of the goals of an SLA metric.
package com.atlassian.servicedesk.webtest.client.sla;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalDTO;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalsRequest;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Reads and replaces the goals of one SLA metric, and each call has a variant that takes an
 * expected HTTP status and answers the error body instead of goals.
 */
public class GoalClient extends RestClient {
    public GoalClient(JIRAEnvironmentData env) {
        // The test environment's base URL and the service desk REST prefix go to the base class,
        // and every relative path built below is passed to base-class calls on this instance.
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    private static String goalsUrl(String projectKey, long metricId) {
        // For example, project "ABC" and metric 7 give "ABC/sla/metric/7/goals", and reads and
        // updates share this path.
        return projectKey + "/sla/metric/" + metricId + "/goals";
    }

    public List<GoalDTO> getAll(String projectKey, long metricId) {
        return getJSONOKResult(goalsUrl(projectKey, metricId), GoalsResponse.class).goals;
    }

    /**
     * Sends the same request and gives the same result as getAll under a second name.
     */
    public List<GoalDTO> getAllByMetric(String projectKey, long metricId) {
        return getAll(projectKey, metricId);
    }

    public ErrorCollectionResponse getAllWithError(String projectKey, long metricId, int expectedStatus) {
        String url = goalsUrl(projectKey, metricId);
        return getJSONErrorResult(url, expectedStatus, ErrorCollectionResponse.class);
    }

    public List<GoalDTO> updateAll(String projectKey, long metricId, GoalsRequest request) {
        String url = goalsUrl(projectKey, metricId);
        // The PUT answer is handed to ok together with the URL, and the goals list of what ok
        // returns is the result.
        return ok(url, putJSON(url, request, GoalsResponse.class)).goals;
    }

    public ErrorCollectionResponse updateAllWithErrors(String projectKey, long metricId, GoalsRequest request, int expectedStatus) {
        return putJSONErrorResult(goalsUrl(projectKey, metricId), request, expectedStatus, ErrorCollectionResponse.class);
    }

    /**
     * Unknown properties in the answer are ignored, so only the goals list is read; if the answer
     * has no goals key, the field stays null and so does the result.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GoalsResponse {
        @JsonProperty public List<GoalDTO> goals;
    }
}

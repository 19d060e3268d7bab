// Product test framework (own code): client of a project's SLA time metrics as agents manage them, and of the reports using them.
package com.atlassian.servicedesk.webtest.client.sla.agent;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.ReportListResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricParams;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricEntry;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.List;
import javax.ws.rs.core.MediaType;

/**
 * Manages SLA time metrics under a project's agent path (list, create, read, update, delete) and
 * finds reports that use a metric or a set of goals; most operations have a variant that answers
 * the error body for an expected status.
 */
public class ServiceDeskAgentSlaClient extends RestClient {
    /**
     * Used as the Accept type of the goal-reports GET, which is built directly on the Jersey
     * resource.
     */
    private static final MediaType JSON = MediaType.APPLICATION_JSON_TYPE;

    public ServiceDeskAgentSlaClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    private static String metricsUrl(String projectKey) {
        // For example, "ABC" gives "agent/ABC/sla/metrics", and metricUrl appends "/7" for metric
        // 7.
        return "agent/" + projectKey + "/sla/metrics";
    }

    private static String metricUrl(String projectKey, long metricId) {
        return metricsUrl(projectKey) + "/" + metricId;
    }

    public MetricParams getTimeMetrics(String projectKey) {
        return getJSONOKResult(metricsUrl(projectKey), MetricParams.class);
    }

    public ErrorCollectionResponse getTimeMetricsWithError(String projectKey, int expectedStatus) {
        return getJSONErrorResult(metricsUrl(projectKey), expectedStatus, ErrorCollectionResponse.class);
    }

    public TimeMetricEntry createTimeMetric(String projectKey, MetricRequest request) {
        return postJSONOKResult(metricsUrl(projectKey), request, TimeMetricEntry.class);
    }

    public ErrorCollectionResponse createTimeMetricWithError(String projectKey, MetricRequest request, int expectedStatus) {
        String url = metricsUrl(projectKey);
        return postJSONErrorResult(url, request, expectedStatus, ErrorCollectionResponse.class);
    }

    /**
     * The request must carry the id of the metric it updates.
     */
    public TimeMetricEntry updateTimeMetric(String projectKey, MetricRequest request) {
        // This check comes first because passing a null id to metricUrl's long parameter would
        // throw NullPointerException on unboxing; here it fails with a clear message instead, and
        // no request is sent.
        if (request.getId() == null) {
            throw new IllegalArgumentException("A metric update needs the metric id");
        }
        // The metric is named by the id inside the request, so id 7 in project "ABC" is sent to
        // "agent/ABC/sla/metrics/7".
        String url = metricUrl(projectKey, request.getId());
        return ok(url, putJSON(url, request, TimeMetricEntry.class));
    }

    public TimeMetricEntry getTimeMetric(String projectKey, long metricId) {
        return getJSONOKResult(metricUrl(projectKey, metricId), TimeMetricEntry.class);
    }

    public ErrorCollectionResponse getTimeMetricWithError(String projectKey, long metricId, int expectedStatus) {
        return getJSONErrorResult(metricUrl(projectKey, metricId), expectedStatus, ErrorCollectionResponse.class);
    }

    public void deleteTimeMetric(String projectKey, long metricId) {
        String url = metricUrl(projectKey, metricId);
        // The delete's response is still handed to ok with the URL, even though nothing is
        // returned to the caller.
        ok(url, deleteWithNoContentNoResponse(url));
    }

    public ErrorCollectionResponse deleteTimeMetricWithError(String projectKey, long metricId, int expectedStatus) {
        String url = metricUrl(projectKey, metricId);
        return deleteJSONErrorResult(url, expectedStatus, ErrorCollectionResponse.class);
    }

    public ReportListResponse getReportsUsingTimeMetric(String projectKey, long metricId) {
        // Reads the metric path plus "/reports", for example "agent/ABC/sla/metrics/7/reports".
        return getJSONOKResult(metricUrl(projectKey, metricId) + "/reports", ReportListResponse.class);
    }

    public ReportListResponse getReportsUsingGoal(String projectKey, List<? extends Number> goalIds) {
        String url = "agent/" + projectKey + "/sla/goals/reports";
        WebResource resource = resource(url);
        // Adds one repeated goalId parameter per id in list order, so ids [3, 5] give
        // ?goalId=3&goalId=5, and an empty list sends none; the result must be reassigned because
        // Jersey's queryParam returns a new WebResource.
        for (Number goalId : goalIds) {
            resource = resource.queryParam("goalId", String.valueOf(goalId));
        }
        // The hand-built GET's response goes to expectError with 200 as the expected status and
        // ReportListResponse as the body type.
        return expectError(url, resource.accept(JSON).get(ClientResponse.class), 200, ReportListResponse.class);
    }
}

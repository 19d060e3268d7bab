// Product test framework (own code): client of the thresholds (remaining times that fire events) of a project's SLA metrics.
package com.atlassian.servicedesk.webtest.client.sla.threshold;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.threshold.SlaThresholdConfigurationResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.threshold.SlaThresholdsConfigurationResponse;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.ClientResponse;

import java.util.List;
import java.util.Map;
import javax.ws.rs.core.MediaType;

/**
 * Adds and removes remaining-time thresholds on one metric or on all of a project's metrics.
 * Adding or removing on one metric answers that metric's resulting thresholds, while the
 * all-metrics calls answer nothing.
 */
public class SlaThresholdClient extends RestClient {
    /**
     * Used as both Accept and Content-Type of the DELETE with a body built in delete.
     */
    private static final MediaType JSON = MediaType.APPLICATION_JSON_TYPE;

    public SlaThresholdClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    private static String thresholdsUrl(String projectKey, long metricId) {
        // For example, project "ABC" and metric 7 give "agent/ABC/sla/metrics/7/thresholds".
        return "agent/" + projectKey + "/sla/metrics/" + metricId + "/thresholds";
    }

    private static String allMetricsThresholdsUrl(String projectKey) {
        // The same path without a metric id, for example "agent/ABC/sla/metrics/thresholds".
        return "agent/" + projectKey + "/sla/metrics/thresholds";
    }

    private static Map<String, Long> threshold(long remainingTime) {
        // The body is {"remainingTime": n} with the long boxed; adding and removing share it, so a
        // threshold is removed by the same value it was added with.
        return ImmutableMap.of("remainingTime", remainingTime);
    }

    public List<SlaThresholdConfigurationResponse> getThresholds(String projectKey, long metricId) {
        // The answer wrapper is read first and then unwrapped to its list.
        return getJSONOKResult(thresholdsUrl(projectKey, metricId), SlaThresholdsConfigurationResponse.class).getThresholds();
    }

    /** Answers the metric's thresholds after the addition. */
    public List<SlaThresholdConfigurationResponse> addThreshold(String projectKey, long metricId, long remainingTime) {
        return postJSONOKResult(thresholdsUrl(projectKey, metricId), threshold(remainingTime), SlaThresholdsConfigurationResponse.class).getThresholds();
    }

    public ErrorCollectionResponse addThresholdWithError(String projectKey, long metricId, long remainingTime, int expectedStatus) {
        return postJSONErrorResult(thresholdsUrl(projectKey, metricId), threshold(remainingTime), expectedStatus, ErrorCollectionResponse.class);
    }

    /** Answers the metric's thresholds after the removal. */
    public List<SlaThresholdConfigurationResponse> removeThreshold(String projectKey, long metricId, long remainingTime) {
        String url = thresholdsUrl(projectKey, metricId);
        // Success is checked through expectError with 200 as the expected status, because delete
        // returns a raw response; the thresholds wrapper is then unwrapped.
        return expectError(url, delete(url, remainingTime), 200, SlaThresholdsConfigurationResponse.class).getThresholds();
    }

    public ErrorCollectionResponse removeThresholdWithError(String projectKey, long metricId, long remainingTime, int expectedStatus) {
        String url = thresholdsUrl(projectKey, metricId);
        // Sends the same DELETE as removeThreshold; only the expected status and the body type
        // read differ.
        return expectError(url, delete(url, remainingTime), expectedStatus, ErrorCollectionResponse.class);
    }

    public void addThresholdForAllTimeMetrics(String projectKey, long remainingTime) {
        String url = allMetricsThresholdsUrl(projectKey);
        // The response of the POST is passed to ok with the URL, and nothing is returned.
        ok(url, postJSONNoResponse(url, threshold(remainingTime)));
    }

    public ErrorCollectionResponse addThresholdForAllTimeMetricsWithError(String projectKey, long remainingTime, int expectedStatus) {
        return postJSONErrorResult(allMetricsThresholdsUrl(projectKey), threshold(remainingTime), expectedStatus, ErrorCollectionResponse.class);
    }

    public void removeThresholdForAllTimeMetrics(String projectKey, long remainingTime) {
        // Goes through the base class's deleteNoResponse, unlike the per-metric removal, which
        // builds its DELETE by hand.
        deleteNoResponse(allMetricsThresholdsUrl(projectKey), threshold(remainingTime));
    }

    private ClientResponse delete(String url, long remainingTime) {
        // The threshold map goes through getJsonValue as the body, and the raw ClientResponse is
        // returned without any status check, which is left to the caller.
        return resource(url).accept(JSON).type(JSON).delete(ClientResponse.class, getJsonValue(threshold(remainingTime)));
    }
}

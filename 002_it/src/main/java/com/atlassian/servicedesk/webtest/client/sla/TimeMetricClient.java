// Product test framework (own code): client of a project's SLA time metrics (create by custom field name or id, read one).
package com.atlassian.servicedesk.webtest.client.sla;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.TimeMetricResponse;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Creates SLA time metrics in a project, naming the custom field either by name or by numeric id,
 * and reads one metric back; each create has a variant that answers the error body for an expected
 * status.
 */
public class TimeMetricClient extends RestClient {
    public TimeMetricClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    private static String metricsUrl(String projectKey) {
        // For example, "ABC" gives "ABC/sla/metric"; getTimeMetric appends "/" and the id, so
        // metric 7 is read at "ABC/sla/metric/7".
        return projectKey + "/sla/metric";
    }

    public TimeMetricResponse getTimeMetric(String projectKey, long metricId) {
        return getJSONOKResult(metricsUrl(projectKey) + "/" + metricId, TimeMetricResponse.class);
    }

    public TimeMetricResponse createTimeMetricByFieldName(String projectKey, String metricName, String customFieldName) {
        // The posted body is {"name": metricName, "customFieldName": customFieldName}.
        return postJSONOKResult(metricsUrl(projectKey), request(metricName, "customFieldName", customFieldName), TimeMetricResponse.class);
    }

    public ErrorCollectionResponse createTimeMetricByFieldNameWithError(String projectKey, String metricName, String customFieldName, int expectedStatus) {
        return postJSONErrorResult(metricsUrl(projectKey), request(metricName, "customFieldName", customFieldName), expectedStatus, ErrorCollectionResponse.class);
    }

    public TimeMetricResponse createTimeMetricByFieldId(String projectKey, String metricName, long customFieldId) {
        // Works like the create by field name, but the body key is "customFieldId" and its value
        // is the id, boxed as a number.
        return postJSONOKResult(metricsUrl(projectKey), request(metricName, "customFieldId", customFieldId), TimeMetricResponse.class);
    }

    public ErrorCollectionResponse createTimeMetricByFieldIdWithError(String projectKey, String metricName, long customFieldId, int expectedStatus) {
        return postJSONErrorResult(metricsUrl(projectKey), request(metricName, "customFieldId", customFieldId), expectedStatus, ErrorCollectionResponse.class);
    }

    private static Map<String, Object> request(String metricName, String fieldKey, Object field) {
        // ImmutableMap.of throws NullPointerException on a null key or value, so a null metric
        // name or field fails here before any request is sent; fieldKey chooses which of the two
        // field keys the body carries.
        return ImmutableMap.of("name", metricName, fieldKey, field);
    }
}

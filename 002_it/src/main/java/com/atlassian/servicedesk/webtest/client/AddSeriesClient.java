// Product test framework (own code): client of the series of service desk reports.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.Report;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import java.util.HashMap;
import java.util.Map;

/**
 * Client for one report's series. Every request path comes from seriesUrl and a project key and
 * report id, and every body comes from series, so create and edit send the same four fields.
 */
public class AddSeriesClient extends RestClient {
    public AddSeriesClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    /**
     * Joins the parts without escaping: project "SD" and report "12" give "SD/reports/12/series".
     * Edit and delete then append a slash and the series id.
     */
    private static String seriesUrl(String projectKey, String reportId) {
        return projectKey + "/reports/" + reportId + "/series";
    }

    /**
     * A HashMap is used, so a null value is still put under its key; a null jql, for example,
     * still sends "jql" in the body.
     */
    private static Map<String, Object> series(String seriesKey, String label, String color, String jql) {
        Map<String, Object> series = new HashMap<>();
        series.put("seriesKey", seriesKey);
        series.put("label", label);
        series.put("color", color);
        series.put("jql", jql);
        return series;
    }

    /** Adds the series; answers the report with its series. */
    public Either<ClientResponse, Report> createSeries(String projectKey, String reportId, String seriesKey, String label, String color, String jql) {
        return postJSON(seriesUrl(projectKey, reportId), series(seriesKey, label, color, jql), Report.class);
    }

    /**
     * Sends the same path and body as createSeries, together with the status the caller expects,
     * and reads the answer as an ErrorCollectionResponse.
     */
    public ErrorCollectionResponse createSeriesWithFailure(String projectKey, String reportId, String seriesKey, String label, String color,
                                                           String jql, int expectedStatus) {
        return postJSONErrorResult(seriesUrl(projectKey, reportId), series(seriesKey, label, color, jql), expectedStatus, ErrorCollectionResponse.class);
    }

    public Either<ClientResponse, Report> editSeries(String projectKey, String reportId, String seriesId, String seriesKey, String label,
                                                     String color, String jql) {
        // Same body as createSeries, sent by PUT to the series' own path; series 5 of the example
        // above is "SD/reports/12/series/5".
        return putJSON(seriesUrl(projectKey, reportId) + "/" + seriesId, series(seriesKey, label, color, jql), Report.class);
    }

    public ErrorCollectionResponse editSeriesWithFailure(String projectKey, String reportId, String seriesId, String seriesKey, String label,
                                                         String color, String jql, int expectedStatus) {
        return putJSONErrorResult(seriesUrl(projectKey, reportId) + "/" + seriesId, series(seriesKey, label, color, jql), expectedStatus,
                ErrorCollectionResponse.class);
    }

    /**
     * Right holds only Unit because no body is read; Left holds the ClientResponse.
     */
    public Either<ClientResponse, Unit> deleteSeries(String projectKey, String reportId, String seriesId) {
        return deleteWithNoContentNoResponse(seriesUrl(projectKey, reportId) + "/" + seriesId);
    }

    /**
     * Targets the same path as deleteSeries but passes the expected status and reads an error
     * collection.
     */
    public ErrorCollectionResponse deleteSeriesWithFailure(String projectKey, String reportId, String seriesId, int expectedStatus) {
        String url = seriesUrl(projectKey, reportId) + "/" + seriesId;
        return deleteJSONErrorResult(url, expectedStatus, ErrorCollectionResponse.class);
    }
}

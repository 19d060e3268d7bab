// Product test framework (own code): client of a service desk's reports (create, edit, reorder, delete).
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.AddSeriesRequest;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.Report;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.ReportWithMetrics;
import java.util.ArrayList;
import java.util.Collections;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.ReportDataResponse;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.ReportResponse;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for a project's reports. Every write builds its body with report, so create, edit and
 * validate send the same six fields. Paths come from reportsUrl plus the report id and, where
 * needed, "/validate", "/metrics" or "/order". Several methods are overloads that differ only in
 * the type of reportId or in a trailing target, and the compiler picks one by the static types of
 * the arguments.
 */
public class ReportClient extends RestClient {
    public ReportClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    /**
     * "SD" gives "SD/reports", and report 4 is then "SD/reports/4".
     */
    private static String reportsUrl(String projectKey) {
        return projectKey + "/reports";
    }

    /** The report as sent; id -1 asks for a new report. */
    private static Map<String, Object> report(Object id, long serviceDeskId, String name, int order, List<AddSeriesRequest> series, Long target) {
        Map<String, Object> report = new HashMap<>();
        report.put("id", id);
        report.put("serviceDeskId", serviceDeskId);
        report.put("name", name);
        report.put("order", order);
        report.put("series", series);
        report.put("target", target);
        return report;
    }

    /**
     * With a String id the answer is parsed as a ReportDataResponse. The overload that takes a
     * long id returns the Either with a ReportResponse instead, so the type of the id decides
     * which one runs.
     */
    public ReportDataResponse createReport(String projectKey, String reportId, long serviceDeskId, String name, int order,
                                           List<AddSeriesRequest> series, Long target) {
        return postJSONOKResult(reportsUrl(projectKey), report(reportId, serviceDeskId, name, order, series, target), ReportDataResponse.class);
    }

    public Either<ClientResponse, ReportResponse> createReport(String projectKey, long reportId, long serviceDeskId, String name, int order,
                                                               List<AddSeriesRequest> series, Long target) {
        // The long id is boxed to a Long when it is put in the body map.
        return postJSON(reportsUrl(projectKey), report(reportId, serviceDeskId, name, order, series, target), ReportResponse.class);
    }

    public ReportDataResponse editReport(String projectKey, String reportId, long serviceDeskId, String name, int order,
                                         List<AddSeriesRequest> series, Long target) {
        // The path ends with the same id that goes in the body, and ok receives that path together
        // with the PUT's Either.
        String url = reportsUrl(projectKey) + "/" + reportId;
        return ok(url, putJSON(url, report(reportId, serviceDeskId, name, order, series, target), ReportDataResponse.class));
    }

    public ErrorCollectionResponse editReportWithFailure(String projectKey, String reportId, long serviceDeskId, String name, int order,
                                                         List<AddSeriesRequest> series, Long target, int expectedStatus) {
        return putJSONErrorResult(reportsUrl(projectKey) + "/" + reportId, report(reportId, serviceDeskId, name, order, series, target),
                expectedStatus, ErrorCollectionResponse.class);
    }

    /** Series lists to build reports with. */
    public static final class SeriesRequest {
        /**
         * Both lists are unmodifiable; adding to or changing them throws
         * UnsupportedOperationException, so callers must copy a list before altering it.
         */
        public static final List<AddSeriesRequest> COUNT_LIST = Collections.unmodifiableList(java.util.Arrays.asList(
                new AddSeriesRequest("sd.series.type.created.count", "Created", "#d04437", "", 0),
                new AddSeriesRequest("sd.series.type.resolved.count", "Resolved", "#8eb021", "", 0)));
        /**
         * singletonList is immutable as well.
         */
        public static final List<AddSeriesRequest> AVERAGE_LIST = Collections.singletonList(
                new AddSeriesRequest("sd.series.type.average.rating", "Average rating", "#3b7fc4", "", 0));

        /**
         * The private constructor keeps the class a holder of constants only.
         */
        private SeriesRequest() {
        }
    }

    /** That many created-count series, labelled by their number. */
    public List<AddSeriesRequest> getSeriesList(int count) {
        // Builds a new mutable list on each call. A count of 3 gives labels "Series 1", "Series 2"
        // and "Series 3", all with the same key and colour; a count of 0 or less gives an empty
        // list.
        List<AddSeriesRequest> series = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            series.add(new AddSeriesRequest("sd.series.type.created.count", "Series " + i, "#d04437", "", 0));
        }
        return series;
    }

    public ReportDataResponse createReport(String projectKey, String reportId, long serviceDeskId, String name, int order,
                                           List<AddSeriesRequest> series) {
        // Delegates with a null target, which is still sent as "target": null.
        return createReport(projectKey, reportId, serviceDeskId, name, order, series, null);
    }

    public ErrorCollectionResponse createReportWithFailure(String projectKey, String reportId, long serviceDeskId, String name, int order,
                                                           List<AddSeriesRequest> series, int expectedStatus) {
        // Same path and body as createReport with a null target, but the answer is expected to
        // carry expectedStatus.
        return postJSONErrorResult(reportsUrl(projectKey), report(reportId, serviceDeskId, name, order, series, null), expectedStatus,
                ErrorCollectionResponse.class);
    }

    /** Asks the server to validate the report without storing it. */
    public ErrorCollectionResponse validateReportWithFailure(String projectKey, String reportId, long serviceDeskId, String name, int order,
                                                             List<AddSeriesRequest> series, int expectedStatus) {
        // Posts to e.g. "SD/reports/validate", a path with no report id, unlike
        // validateEditReport.
        return postJSONErrorResult(reportsUrl(projectKey) + "/validate", report(reportId, serviceDeskId, name, order, series, null), expectedStatus,
                ErrorCollectionResponse.class);
    }

    /** Validates the edited report without storing it; fails when the server refuses it. */
    public void validateEditReport(String projectKey, String reportId, long serviceDeskId, String name, int order, List<AddSeriesRequest> series) {
        String url = reportsUrl(projectKey) + "/" + reportId + "/validate";
        // ok receives the path and the Either from the POST; no answer body is parsed.
        ok(url, postJSONNoResponse(url, report(reportId, serviceDeskId, name, order, series, null)));
    }

    public ReportDataResponse editReport(String projectKey, String reportId, long serviceDeskId, String name, int order,
                                         List<AddSeriesRequest> series) {
        // Delegates with a null target.
        return editReport(projectKey, reportId, serviceDeskId, name, order, series, null);
    }

    public ErrorCollectionResponse editReportWithFailure(String projectKey, String reportId, long serviceDeskId, String name, int order,
                                                         List<AddSeriesRequest> series, int expectedStatus) {
        // Delegates with a null target, using the same path and expected-status handling as the
        // eight-argument form.
        return editReportWithFailure(projectKey, reportId, serviceDeskId, name, order, series, null, expectedStatus);
    }

    public ErrorCollectionResponse getReportWithFailure(String projectKey, String reportId, int expectedStatus) {
        // A GET on the report's own path that expects an error status.
        return getJSONErrorResult(reportsUrl(projectKey) + "/" + reportId, expectedStatus, ErrorCollectionResponse.class);
    }

    /** The report with the data of its series. */
    public ReportWithMetrics getReportWithMetrics(String projectKey, String reportId) {
        // Appends "/metrics" to the report's path, e.g. "SD/reports/4/metrics".
        return getJSONOKResult(reportsUrl(projectKey) + "/" + reportId + "/metrics", ReportWithMetrics.class);
    }

    public void deleteReport(String projectKey, String reportId) {
        String url = reportsUrl(projectKey) + "/" + reportId;
        // ok receives the path and the Either from the DELETE, whose Right holds Unit.
        ok(url, deleteWithNoContentNoResponse(url));
    }

    public ErrorCollectionResponse deleteReportWithFailure(String projectKey, String reportId, int expectedStatus) {
        // Same path as deleteReport, but the answer is expected to carry expectedStatus.
        return deleteJSONErrorResult(reportsUrl(projectKey) + "/" + reportId, expectedStatus, ErrorCollectionResponse.class);
    }

    public Report getReport(String projectKey, String reportId) {
        // A GET on the report's own path, parsed as a Report.
        return getJSONOKResult(reportsUrl(projectKey) + "/" + reportId, Report.class);
    }

    /** Puts the reports in the order of the ids given. */
    public Either<ClientResponse, Unit> reorderReport(String projectKey, List<Long> reportIds) {
        // ImmutableMap.of throws on a null list, so reportIds must not be null.
        return putJSONWithNoContent(reportsUrl(projectKey) + "/order", ImmutableMap.of("reportIds", reportIds));
    }

    /** Deletes the reports with one request. */
    public void deleteReport(String projectKey, List<Long> reportIds) {
        // Sends a DELETE with a body to the collection path rather than one request per report. It
        // differs from deleteReport(String, String) only in the type of its second argument.
        deleteNoResponse(reportsUrl(projectKey), ImmutableMap.of("deleted", reportIds));
    }
}

// Own client: a project's reports (create, reorder, delete).
package it.com.tormevex.servicedesk.client.reports;

import com.atlassian.fugue.Either;
import com.sun.jersey.api.client.ClientResponse;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import it.com.tormevex.servicedesk.client.reports.request.AddOrEditReportRequest;
import it.com.tormevex.servicedesk.client.reports.request.AddSeriesRequest;
import it.com.tormevex.servicedesk.client.reports.response.ReportResponse;

import java.util.List;

public class ReportClient extends RestClient {

    public ReportClient(String baseUrl) {
        super(baseUrl, "/rest/servicedesk/1/servicedesk");
    }

    public Either<ClientResponse, ReportResponse> createReport(String projectKey, long id, long serviceDeskId, String name, int order,
                                                               List<AddSeriesRequest> series) {
        AddOrEditReportRequest request = new AddOrEditReportRequest(id, serviceDeskId, name, order, series, null);
        return postJSON(projectKey + "/report/new", request, ReportResponse.class);
    }

    /** Sends every report id of the project in the wanted order; a failure status throws. */
    public void reorderReport(String projectKey, List<Long> reportIds) {
        postJSONNoResponse(projectKey + "/report/reorder", reportIds);
    }

    /** Deletes the reports with the given ids; a failure status throws. */
    public void deleteReport(String projectKey, List<Long> reportIds) {
        postJSONNoResponse(projectKey + "/report/delete", reportIds);
    }
}

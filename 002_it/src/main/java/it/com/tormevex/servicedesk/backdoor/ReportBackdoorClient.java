/*
 * Fetches every report of a service desk through the report backdoor, which is reached from the
 * base backdoor resource of the parent client.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.GenericType;

import it.com.tormevex.servicedesk.backdoor.model.ReportBackdoorModel;

import java.util.List;

import javax.ws.rs.core.MediaType;

public class ReportBackdoorClient extends BaseBackdoorClient<ReportBackdoorClient> {

    public ReportBackdoorClient(JIRAEnvironmentData env) {
        super(env);
    }

    /**
     * The anonymous GenericType subclass keeps the List element type at runtime, which erasure
     * would otherwise drop, so the JSON array is read as ReportBackdoorModel items.
     */
    public List<ReportBackdoorModel> getServiceDeskAllReport(int servicedeskId) {
        return baseBackDoorResource()
                .path("report").path("get-sd-all-reports")
                .queryParam("servicedeskId", String.valueOf(servicedeskId))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .get(new GenericType<List<ReportBackdoorModel>>() {
                });
    }
}

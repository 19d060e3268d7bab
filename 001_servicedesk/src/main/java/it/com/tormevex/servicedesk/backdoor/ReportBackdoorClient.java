/*
 * Fetches every report of a service desk through a backdoor GET and decodes the JSON reply into
 * ReportBackdoorModel objects.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.GenericType;

import it.com.tormevex.servicedesk.backdoor.model.ReportBackdoorModel;

import java.util.List;

import javax.ws.rs.core.MediaType;

public class ReportBackdoorClient extends BaseBackdoorClient<ReportBackdoorClient> {

    public ReportBackdoorClient(final JIRAEnvironmentData env) {
        super(env);
    }

    public List<ReportBackdoorModel> getServiceDeskAllReport(final int servicedeskId) {
        // The anonymous GenericType subclass keeps the List element type at runtime, which Jersey
        // needs to decode a typed list. The id travels as a string query parameter.
        return baseBackDoorResource().path("report").path("get-sd-all-reports")
                .queryParam("servicedeskId", String.valueOf(servicedeskId))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .get(new GenericType<List<ReportBackdoorModel>>() {
                });
    }
}

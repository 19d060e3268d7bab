// Product test framework (own code): client of a service desk's whole SLA configuration (read, append, replace, validate, remove).
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.SLAConfigurationAddedResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.SLAConfigurationDTO;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.SLAConfigurationValidationResponse;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import io.atlassian.fugue.Either;

import java.util.Map;

public class SLAConfigurationClient extends RestClient {
    public SLAConfigurationClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    private static String configurationUrl(long serviceDeskId) {
        return serviceDeskId + "/sla/configuration";
    }

    public SLAConfigurationDTO getConfiguration(long serviceDeskId) {
        return getJSONOKResult(configurationUrl(serviceDeskId), SLAConfigurationDTO.class);
    }

    /** Deletes every SLA and SLA calendar of the service desk. */
    public void removeAllConfiguration(long serviceDeskId) {
        String url = configurationUrl(serviceDeskId);
        ok(url, deleteWithNoContentNoResponse(url));
    }

    public ErrorCollectionResponse removeAllConfigurationWithError(long serviceDeskId, int expectedStatus) {
        String url = configurationUrl(serviceDeskId);
        return deleteJSONErrorResult(url, expectedStatus, ErrorCollectionResponse.class);
    }

    /** Whether each SLA of the service desk (by id) is valid, as the server last worked it out. */
    public Either<ClientResponse, Map<Integer, Boolean>> getCachedValidationStatusForSLAs(long serviceDeskId) {
        return getJSON(configurationUrl(serviceDeskId) + "/validation/status", new GenericType<Map<Integer, Boolean>>() {
        });
    }

    public SLAConfigurationValidationResponse getValidationWarningsForTimeMetric(long serviceDeskId, long timeMetricId) {
        return getJSONOKResult(configurationUrl(serviceDeskId) + "/validation/" + timeMetricId, SLAConfigurationValidationResponse.class);
    }

    /** Adds the configuration's calendars and SLAs to those the service desk has. */
    public SLAConfigurationAddedResponse appendToConfiguration(long serviceDeskId, SLAConfigurationDTO configuration) {
        return postJSONOKResult(configurationUrl(serviceDeskId), configuration, SLAConfigurationAddedResponse.class);
    }

    public ErrorCollectionResponse appendToConfigurationWithError(long serviceDeskId, SLAConfigurationDTO configuration, int expectedStatus) {
        String url = configurationUrl(serviceDeskId);
        return postJSONErrorResult(url, configuration, expectedStatus, ErrorCollectionResponse.class);
    }

    /** Puts the configuration's calendars and SLAs in place of those the service desk has. */
    public SLAConfigurationAddedResponse replaceConfiguration(long serviceDeskId, SLAConfigurationDTO configuration) {
        String url = configurationUrl(serviceDeskId);
        return ok(url, putJSON(url, configuration, SLAConfigurationAddedResponse.class));
    }

    public ErrorCollectionResponse replaceConfigurationWithError(long serviceDeskId, SLAConfigurationDTO configuration, int expectedStatus) {
        return putJSONErrorResult(configurationUrl(serviceDeskId), configuration, expectedStatus, ErrorCollectionResponse.class);
    }

    /** Checks the configuration against the service desk, for a replacement or an append. */
    public SLAConfigurationValidationResponse validateConfiguration(long serviceDeskId, SLAConfigurationDTO configuration, boolean replace) {
        String url = configurationUrl(serviceDeskId) + "/validate?replace=" + replace;
        return postJSONOKResult(url, configuration, SLAConfigurationValidationResponse.class);
    }
}

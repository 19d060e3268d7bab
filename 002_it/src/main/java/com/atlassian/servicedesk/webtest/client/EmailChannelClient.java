// Product test framework (own code): client of a project's email channels.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.emailsettings.AddDialogResponse;
import com.atlassian.servicedesk.webtest.json.models.emailsettings.AddEmailSettingRequest;
import com.atlassian.servicedesk.webtest.json.models.emailsettings.EmailPageResponse;
import com.atlassian.servicedesk.webtest.json.models.emailsettings.EmailSettingListResponse;
import com.atlassian.servicedesk.webtest.json.models.emailsettings.HandlerDetailResponse;
import com.atlassian.servicedesk.webtest.json.models.emailsettings.UpdateEmailSettingRequest;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

/**
 * Manages a project's incoming-email settings. All paths start from emailUrl, e.g.
 * "SD/incomingemail", and each call returns the raw response on the left when it fails.
 */
public class EmailChannelClient extends RestClient {
    public EmailChannelClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    private static String emailUrl(String projectKey) {
        return projectKey + "/incomingemail";
    }

    public Either<ClientResponse, HandlerDetailResponse> createNewEmail(String projectKey, AddEmailSettingRequest request) {
        // Creation goes by PUT to ".../new", not POST, and the answer is parsed as a
        // HandlerDetailResponse.
        return putJSON(emailUrl(projectKey) + "/new", request, HandlerDetailResponse.class);
    }

    public Either<ClientResponse, HandlerDetailResponse> updateEmailSetting(String projectKey, long id, UpdateEmailSettingRequest request) {
        return putJSON(emailUrl(projectKey) + "/" + id, request, HandlerDetailResponse.class);
    }

    public Either<ClientResponse, Unit> deleteEmailSetting(String projectKey, long id) {
        // Deletion uses the "delete/{id}" path, e.g. "SD/incomingemail/delete/7", rather than
        // DELETE on the same path that updateEmailSetting uses.
        return deleteWithNoContentNoResponse(emailUrl(projectKey) + "/delete/" + id);
    }

    public Either<ClientResponse, EmailSettingListResponse> turnOffEmailSetup(String projectKey) {
        // A PUT with a null body; the answer is read as an EmailSettingListResponse.
        return putJSON(emailUrl(projectKey) + "/turnOff", null, EmailSettingListResponse.class);
    }

    public Either<ClientResponse, EmailPageResponse> turnOnEmailForOnDemand(String projectKey) {
        // Also a PUT with a null body, but the answer is read as the whole EmailPageResponse.
        return putJSON(emailUrl(projectKey) + "/turnOnForOnDemand", null, EmailPageResponse.class);
    }

    /** The project's email settings page, which says whether the project has a request type fit for email. */
    public Either<ClientResponse, EmailPageResponse> checkProjectHaveValidRequestTypeForEmail(String projectKey) {
        // A plain GET on the base email path, with no suffix.
        return getJSON(emailUrl(projectKey), EmailPageResponse.class);
    }

    public Either<ClientResponse, AddDialogResponse> getAddDialogInfo(String projectKey) {
        // A GET on the add-dialog suffix of the email path.
        return getJSON(emailUrl(projectKey) + "/addincomingemaildialog", AddDialogResponse.class);
    }
}

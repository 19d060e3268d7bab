/*
 * REST test client for the setting that limits managing organizations to admins; the setting is
 * turned on with a PUT and off with a DELETE on the same path.
 */
package it.com.tormevex.servicedesk.client.organization;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

public class CustomerOrganizationSettingClient extends RestClient {
    private static String REST_PATH = "/rest/servicedesk/1/servicedesk";

    public CustomerOrganizationSettingClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, Unit> toggleOnlyAdminSetting(final boolean isOnlyAdmin) {
        if (isOnlyAdmin) {
            // The PUT carries a null body, so only the HTTP method chooses the state.
            return putJSONWithNoContent("/admin/organisation/only-admin-manage", null);
        }
        return deleteWithNoContentNoResponse("/admin/organisation/only-admin-manage");
    }

    public Either<ClientResponse, Unit> resetToDefaultSetting() {
        // Sends exactly the same DELETE as toggleOnlyAdminSetting(false).
        return deleteWithNoContentNoResponse("/admin/organisation/only-admin-manage");
    }
}

// Product test framework (own code): client of the setting that lets agents manage portal announcements.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

public class AgentsManagePortalAnnouncementResourceClient extends RestClient {
    public AgentsManagePortalAnnouncementResourceClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk/settings/agents-manage-portal-announcement");
    }

    /** Whether agents may manage the announcement: the setting's current value. */
    public Either<ClientResponse, Boolean> getState(String projectKey) {
        return getBoolean("/" + projectKey);
    }

    public Either<ClientResponse, Unit> enableAgentsManagePortalAnnouncements(String projectKey) {
        return putJSONWithNoContent("/" + projectKey, Boolean.TRUE);
    }

    public Either<ClientResponse, Unit> disableAgentsManagePortalAnnouncements(String projectKey) {
        return putJSONWithNoContent("/" + projectKey, Boolean.FALSE);
    }
}

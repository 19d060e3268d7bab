// Product test framework (own code): client of the setting that lets agents manage the help center announcement.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

public class AgentsManageHelpCenterAnnouncementResourceClient extends RestClient {
    public AgentsManageHelpCenterAnnouncementResourceClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk/settings/agents-manage-help-center-announcement");
    }

    /** Whether agents may manage the announcement: the setting's current value. */
    public Either<ClientResponse, Boolean> getState() {
        return getBoolean("");
    }

    public Either<ClientResponse, Unit> enableAgentsManageHelpCenterAnnouncements() {
        return putJSONWithNoContent("", Boolean.TRUE);
    }

    public Either<ClientResponse, Unit> disableAgentsManageHelpCenterAnnouncements() {
        return putJSONWithNoContent("", Boolean.FALSE);
    }
}

// Product test framework (own code): client of the setting that lets agents manage portal announcements.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class AgentsManagePortalAnnouncementResourceClient extends RestClient {
    public AgentsManagePortalAnnouncementResourceClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk/settings/agents-manage-portal-announcement");
    }
}

// Product test framework (own code): client of the setting that lets agents manage the help center announcement.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class AgentsManageHelpCenterAnnouncementResourceClient extends RestClient {
    public AgentsManageHelpCenterAnnouncementResourceClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk/settings/agents-manage-help-center-announcement");
    }
}

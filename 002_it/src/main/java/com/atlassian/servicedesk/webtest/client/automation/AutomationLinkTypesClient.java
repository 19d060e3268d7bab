// Product test framework (own code): client of the issue link types the automation modules' link type condition offers.
package com.atlassian.servicedesk.webtest.client.automation;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.automation.response.execution.LinkTypeIfConditionResponse;

public class AutomationLinkTypesClient extends RestClient {
    public AutomationLinkTypesClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/automation/servicedeskmodules/1");
    }

    public LinkTypeIfConditionResponse getLinkTypes() {
        return getJSONOKResult("/if/linktypes", LinkTypeIfConditionResponse.class);
    }
}

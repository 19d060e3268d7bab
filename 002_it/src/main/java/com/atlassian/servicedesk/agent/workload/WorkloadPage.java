// Page object (own code): the agent view's workload page listing a project's agents.
package com.atlassian.servicedesk.agent.workload;

import com.atlassian.servicedesk.agent.PaginatedAgentPage;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;

public class WorkloadPage extends PaginatedAgentPage<WorkloadPage> {
    public WorkloadPage(String projectKey) {
        super(projectKey, "workload");
    }

    /** The display names of the agents listed. */
    public TextList getAgents() {
        return TextList.of(container().findAll(By.cssSelector(".sd-agent-name")));
    }
}

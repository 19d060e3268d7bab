// Page object (own code): the agent view's page of one customer organization of a project.
package com.atlassian.servicedesk.agent.organization;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.servicedesk.agent.AgentPage;
import org.openqa.selenium.By;

public class OrganizationPage extends AgentPage {
    public OrganizationPage(String projectKey, Integer organizationId) {
        super(projectKey, "organization/" + organizationId);
    }

    @Override
    public PageElement container() {
        return elementFinder.find(By.cssSelector(".sd-organization-page"));
    }
}

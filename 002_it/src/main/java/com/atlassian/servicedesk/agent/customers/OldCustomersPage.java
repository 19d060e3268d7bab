// Page object (own code): the older agent view page listing a project's customers.
package com.atlassian.servicedesk.agent.customers;

import com.atlassian.servicedesk.agent.AgentPage;
import org.openqa.selenium.By;

public class OldCustomersPage extends AgentPage {
    public OldCustomersPage(String projectKey) {
        super(projectKey, "customers");
    }

    public String getAccessConfigurationLink() {
        return container().find(By.cssSelector(".sd-search-total a")).getAttribute("href");
    }
}

// Page object (own code): a project's welcome guide with its tours of request creation, project settings and documentation.
package com.atlassian.servicedesk.onboarding;

import com.atlassian.servicedesk.agent.AgentPage;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

/**
 * Each tour name builds two selectors. For example, "create-request" gives the trigger
 * ".js-tour-create-request" and the tour element ".sd-tour-create-request".
 */
public class WelcomeGuide extends AgentPage {
    public WelcomeGuide(String projectKey) {
        super(projectKey, "getting-started");
    }

    private void start(String tour) {
        // The trigger is searched for only inside the page container that AgentPage provides.
        container().find(By.cssSelector(".js-tour-" + tour)).click();
    }

    private TimedCondition active(String tour) {
        // A tour counts as active when its element is visible and either carries the "active"
        // class or has aria-hidden set to false. The condition is returned without being
        // evaluated.
        return elementFinder.find(By.cssSelector(".sd-tour-" + tour + ".active, .sd-tour-" + tour + "[aria-hidden='false']")).timed().isVisible();
    }

    public void startCreateRequestTour() {
        start("create-request");
    }

    public TimedCondition createRequestTourActive() {
        return active("create-request");
    }

    public void startProjectSettingsTour() {
        start("project-settings");
    }

    public TimedCondition projectSettingsTourActive() {
        return active("project-settings");
    }

    public void startDocumentationTour() {
        start("documentation");
    }

    public TimedCondition documentationTourActive() {
        return active("documentation");
    }
}

// Page object (own code): the global service desk configuration page: dismissable warnings, organizations and portal announcements.
package com.atlassian.servicedesk.admin;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import io.atlassian.fugue.Option;
import org.openqa.selenium.By;

/**
 * Drives the global service desk configuration page at a fixed admin URL. The page counts as
 * loaded once the .sd-admin-configuration container is present. Every control is looked up by id
 * inside that container on each call, so no element is kept between calls. Setters go through
 * setAndWait, which clicks only when a control's state differs from the wanted one and then blocks
 * until a success message shows. Readers return visibility or selection at once, without waiting.
 */
public class ServiceDeskAdminConfigurationPage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/secure/admin/ViewServiceDeskConfiguration.jspa";
    }

    @Override
    public TimedCondition isAt() {
        return page().timed().isPresent();
    }

    private PageElement page() {
        return elementFinder.find(By.cssSelector(".sd-admin-configuration"));
    }

    private PageElement input(String id) {
        return page().find(By.id(id));
    }

    /**
     * The click and the success-message wait happen only on a mismatch, so the wait runs only
     * after a real change. When the state already matches, the method returns with no click and no
     * wait.
     */
    private void setAndWait(PageElement input, boolean selected) {
        if (input.isSelected() != selected) {
            input.click();
            Poller.waitUntilTrue(page().find(By.cssSelector(".aui-message-success")).timed().isVisible());
        }
    }

    public boolean isEnableDismissWarningsRadioButtonVisible() {
        return input("sd-dismiss-warnings-enable").isVisible();
    }

    public boolean isDisableDismissWarningsRadioButtonVisible() {
        return input("sd-dismiss-warnings-disable").isVisible();
    }

    /** Whether warnings may be dismissed, as the radio buttons show it; none when neither is selected. */
    public Option<Boolean> getDisableDismissWarningsValue() {
        // The enable button is checked first, so if both were selected the result would be
        // some(true). With neither selected the result is none.
        if (input("sd-dismiss-warnings-enable").isSelected()) {
            return Option.some(true);
        }
        return input("sd-dismiss-warnings-disable").isSelected() ? Option.some(false) : Option.none();
    }

    public void updateDismissWarningsSetting(boolean enabled) {
        // Always passes true, because a radio button is set by selecting the wanted option rather
        // than by clearing the other. So enabled=false selects the disable button.
        setAndWait(input(enabled ? "sd-dismiss-warnings-enable" : "sd-dismiss-warnings-disable"), true);
    }

    public boolean isEnableAgentCanManageOrganizationCheckBoxVisible() {
        return input("sd-agent-manage-organizations").isVisible();
    }

    public boolean isDisableAgentCanManageOrganizationCheckBoxVisible() {
        return input("sd-agent-manage-organizations").isVisible();
    }

    public void toggleAgentCanManageOrganizationsCheckBox(boolean enabled) {
        // For the checkbox the wanted state is passed straight through, so false unticks it when
        // it is ticked and leaves it alone otherwise.
        setAndWait(input("sd-agent-manage-organizations"), enabled);
    }

    public void updateAgentsAllowedToAddPortalAnnouncements(boolean allowed) {
        setAndWait(input("sd-agent-portal-announcements"), allowed);
    }
}

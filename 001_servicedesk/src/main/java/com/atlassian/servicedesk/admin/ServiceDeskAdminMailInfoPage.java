// Page object (own code): the global email settings of the service desk: outsider comments, formatting, trimming, customer creation.
package com.atlassian.servicedesk.admin;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import org.openqa.selenium.By;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Drives the service desk email settings admin page, which counts as loaded once the
 * .sd-admin-mail-info container is present. Each choice is a radio button found by id inside that
 * container. The shared click helper selects the button and waits until the browser reports it
 * selected. Trimming mode and customer creation options are found rather than listed in the code:
 * their ids are gathered by prefix, and a caller then reads each value or clicks it by id.
 */
public class ServiceDeskAdminMailInfoPage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/secure/admin/ServiceDeskEmailSettings.jspa";
    }

    @Override
    public TimedCondition isAt() {
        return page().timed().isPresent();
    }

    private PageElement page() {
        return elementFinder.find(By.cssSelector(".sd-admin-mail-info"));
    }

    /**
     * The element is found again after the click, and the wait polls its selected state, so the
     * call returns only once the option is checked. The click is not skipped when the option is
     * already selected, and a radio button stays selected when clicked again.
     */
    private void click(String id) {
        page().find(By.id(id)).click();
        Poller.waitUntilTrue(page().find(By.id(id)).timed().isSelected());
    }

    public boolean isOutsiderCommentsEnabledVisible() {
        return page().find(By.id("sd-outsider-comments-enable")).isVisible();
    }

    public boolean isOutsiderCommentsDisabledVisible() {
        return page().find(By.id("sd-outsider-comments-disable")).isVisible();
    }

    public void enableOutsiderComments() {
        click("sd-outsider-comments-enable");
    }

    public void disableOutsiderComments() {
        click("sd-outsider-comments-disable");
    }

    public boolean isFormattingEnabledVisible() {
        return page().find(By.id("sd-formatting-enable")).isVisible();
    }

    public boolean isFormattingDisabledVisible() {
        return page().find(By.id("sd-formatting-disable")).isVisible();
    }

    public void enableFormatting() {
        click("sd-formatting-enable");
    }

    public void disableFormatting() {
        click("sd-formatting-disable");
    }

    /**
     * Matches inputs whose id starts with the prefix, using the CSS ^= selector, and returns their
     * ids in page order. With no match the list is empty. For example, "sd-trimming-option-" picks
     * up every id beginning with that text.
     */
    private List<String> ids(String prefix) {
        return page().findAll(By.cssSelector("input[id^='" + prefix + "']")).stream()
                .map(input -> input.getAttribute("id")).collect(Collectors.toList());
    }

    public List<String> findTrimmingModeRadioButtonIds() {
        return ids("sd-trimming-option-");
    }

    public List<String> findCustomerCreateRadioButtonIds() {
        return ids("sd-customer-create-option-");
    }

    /**
     * Reads the value attribute of one of the ids returned above. It does not tell whether that
     * option is selected.
     */
    public String getTrimmingModeValue(String id) {
        return page().find(By.id(id)).getValue();
    }

    public String getCustomerCreateValue(String id) {
        return page().find(By.id(id)).getValue();
    }

    /**
     * Goes through the shared click helper, so it returns only after the option is selected.
     */
    public void clickTrimmingModeRadioButton(String id) {
        click(id);
    }

    public void clickCustomerCreateRadioButtons(String id) {
        click(id);
    }
}

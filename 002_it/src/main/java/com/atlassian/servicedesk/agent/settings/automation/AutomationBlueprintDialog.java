// Page object (own code): the dialog listing automation blueprints to start a rule from.
package com.atlassian.servicedesk.agent.settings.automation;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import com.atlassian.pageobjects.elements.PageElement;
import org.openqa.selenium.By;
import org.openqa.selenium.ElementNotVisibleException;

public class AutomationBlueprintDialog extends FormDialog {
    public AutomationBlueprintDialog() {
        super("automation-blueprint-dialog");
    }

    /** Picks the blueprint; throws ElementNotVisibleException when the dialog does not offer it. */
    public void clickOnBlueprint(String name) {
        PageElement blueprint = find(By.xpath(".//*[contains(@class,'automation-blueprint')][.//*[normalize-space(.)='" + name + "']]"));
        if (!blueprint.isVisible()) {
            throw new ElementNotVisibleException("No blueprint " + name + " in the dialog");
        }
        blueprint.click();
    }

    public AutomationEditRulePage selectBlueprint() {
        submit(By.cssSelector(".js-select-blueprint, button[type='submit']"));
        return pageBinder.bind(AutomationEditRulePage.class);
    }
}

// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.components;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

/** The create-project dialog: the template choice, then the name and key form. */
public class AddProjectWizard {
    @Inject
    private PageElementFinder elementFinder;

    private PageElement dialog() {
        return elementFinder.find(By.id("add-project-dialog"));
    }

    /** Takes the selected project template and confirms it. */
    public AddProjectWizard acceptAndConfirm() {
        dialog().find(By.cssSelector(".create-project-dialog-create-button")).click();
        PageElement confirm = dialog().find(By.cssSelector(".template-info-dialog-create-button"));
        if (confirm.timed().isVisible().byDefaultTimeout()) {
            confirm.click();
        }
        return this;
    }

    public AddProjectWizard setName(String name) {
        dialog().find(By.name("name")).clear().type(name);
        return this;
    }

    public AddProjectWizard setKey(String key) {
        PageElement field = dialog().find(By.name("key"));
        field.clear().type(key);
        return this;
    }

    /** Submits and waits until the dialog has gone. */
    public void submitSuccess() {
        dialog().find(By.cssSelector(".add-project-dialog-create-button")).click();
        Poller.waitUntilFalse("project was not created", dialog().timed().isPresent());
    }
}

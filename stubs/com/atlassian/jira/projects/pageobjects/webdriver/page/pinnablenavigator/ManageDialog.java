// Stand-in for the outside library com.atlassian.jira.projects.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.projects.pageobjects.webdriver.page.pinnablenavigator;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.AtlassianWebDriver;
import org.openqa.selenium.By;
import org.openqa.selenium.interactions.Actions;

import javax.inject.Inject;
import java.util.List;

/** The dialog that deletes and reorders a navigator's items. */
public class ManageDialog extends FormDialog {
    @Inject
    private AtlassianWebDriver driver;

    public ManageDialog() {
        super("pinnable-navigator-manage-dialog");
    }

    private PageElement item(String label) {
        return find(By.xpath(".//li[.//*[normalize-space()='" + label + "']]"));
    }

    public ManageDialog delete(String label) {
        item(label).find(By.cssSelector(".delete, .remove")).click();
        return this;
    }

    /** Drags the item below the last one. */
    public ManageDialog moveToEnd(String label) {
        List<PageElement> items = find(By.tagName("ul")).findAll(By.tagName("li"));
        PageElement last = items.get(items.size() - 1);
        new Actions(driver.getDriver()).clickAndHold(item(label).asWebElement()).moveToElement(last.asWebElement(), 0, 10)
                .release().perform();
        return this;
    }

    public void save() {
        submit(By.cssSelector(".save, button[type=submit]"));
    }
}

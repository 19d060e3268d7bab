// Stand-in for the outside library com.atlassian.plugin.connect: only the members this suite calls.
package com.atlassian.plugin.connect.test.common.pageobjects;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.timeout.DefaultTimeouts;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import java.util.Optional;

/** Finds add-on modules in the product page. */
public class ConnectPageOperations {
    private final WebDriver driver;
    private final PageElementFinder finder;

    public ConnectPageOperations(PageBinder pageBinder, WebDriver driver) {
        this.driver = driver;
        this.finder = new PageElementFinder(driver, new DefaultTimeouts());
    }

    /** The panel of the module with the full key (add-on key__module key). */
    public RemoteWebPanel findWebPanel(String moduleKey) {
        return new RemoteWebPanel(driver, finder.find(By.cssSelector("iframe[id*='" + moduleKey + "']")));
    }

    /** The web item with the element id, opening the drop-down with the given id first if one is named. */
    public PageElement findWebItem(String webItemId, Optional<String> dropDownLinkId) {
        dropDownLinkId.ifPresent(id -> finder.find(By.id(id)).click());
        return finder.find(By.id(webItemId));
    }
}

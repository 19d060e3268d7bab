// Page object support (own code): clicks an element only when the page shows it.
package com.atlassian.servicedesk.util;

import com.atlassian.webdriver.AtlassianWebDriver;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

import java.util.List;

public final class ClickableHelper {
    private ClickableHelper() {
    }

    public static void clickIfExists(AtlassianWebDriver driver, By locator) {
        List<WebElement> found = driver.findElements(locator);
        if (!found.isEmpty() && found.get(0).isDisplayed()) {
            found.get(0).click();
        }
    }
}

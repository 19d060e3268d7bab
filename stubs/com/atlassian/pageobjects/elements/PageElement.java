// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

import java.util.List;

/**
 * An element of the page, located anew on every call. Checks (isPresent, isVisible ...) answer at once;
 * reads and actions first wait, up to the element's timeout, for it to be present.
 */
public interface PageElement {
    boolean isPresent();

    boolean isVisible();

    boolean isEnabled();

    boolean isSelected();

    boolean hasClass(String className);


    String getText();

    String getTagName();

    String getAttribute(String name);

    /** The value attribute. */
    String getValue();

    PageElement click();

    PageElement type(CharSequence... keys);

    PageElement clear();

    PageElement select();

    /** The first element inside this one that the locator finds. */
    PageElement find(By locator);

    PageElement find(By locator, TimeoutType timeoutType);

    /** All elements inside this one that the locator finds now. */
    List<PageElement> findAll(By locator);

    /** The same element with another timeout for its waits. */
    PageElement withTimeout(TimeoutType timeoutType);

    /** Polled checks and reads of this element. */
    TimedElement timed();

    WebElement asWebElement();

    /** Scripts run against this element. */
    PageElementJavascript javascript();
}

// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.components.fields;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

import javax.inject.Inject;

/** A single-select picker: a text field inside the container whose typed text brings up suggestions. */
public class SingleSelect {
    @Inject
    private PageElementFinder elementFinder;

    private final PageElement container;

    public SingleSelect(PageElement container) {
        this.container = container;
    }

    private PageElement field() {
        return container.find(By.cssSelector("input[type=text], input:not([type])"));
    }

    /** Types the option's text and picks the suggestion that reads the same (or the first one). */
    public SingleSelect select(String option) {
        field().clear().type(option);
        PageElement exact = elementFinder.find(By.xpath("//div[contains(@class,'ajs-layer') and contains(@class,'active')]"
                + "//li/a[normalize-space()=" + literal(option) + "]"));
        if (Conditions.forSupplier(5000L, exact::isVisible).byDefaultTimeout()) {
            exact.click();
        } else {
            field().type(Keys.ENTER);
        }
        return this;
    }

    public SingleSelect clear() {
        field().clear().type(Keys.TAB);
        return this;
    }

    /** The text the field shows. */
    public TimedQuery<String> getTimedValue() {
        return field().timed().getValue();
    }

    /** The text as an XPath string literal. */
    static String literal(String text) {
        if (!text.contains("'")) {
            return "'" + text + "'";
        }
        return "concat('" + text.replace("'", "',\"'\",'") + "')";
    }
}

// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;

/** The checks and reads of a PageElement as timed queries, waiting up to the element's timeout. */
public interface TimedElement {
    TimedCondition isPresent();

    TimedCondition isVisible();

    TimedCondition isEnabled();

    TimedCondition isSelected();

    TimedCondition hasClass(String className);

    TimedCondition hasText(String text);


    TimedQuery<String> getText();

    TimedQuery<String> getValue();

    TimedQuery<String> getAttribute(String name);
}

// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects.elements;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a PageElement field of a page object, set on binding to the element the CSS selector finds. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ElementBy {
    String cssSelector();
}

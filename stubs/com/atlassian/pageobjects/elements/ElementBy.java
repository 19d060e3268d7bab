// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a PageElement field of a page object, set on binding to the element found by the one locator given.
 * within names another PageElement field of the same object to search inside.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ElementBy {
    String id() default "";

    String className() default "";

    String cssSelector() default "";

    String xpath() default "";

    String tagName() default "";

    String name() default "";

    String linkText() default "";

    String partialLinkText() default "";

    String within() default "";

    TimeoutType timeoutType() default TimeoutType.DEFAULT;
}

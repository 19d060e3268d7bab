// Stand-in for the outside library com.atlassian.webdriver: only the members this suite calls, working on Selenium.
package com.atlassian.webdriver.testing.annotation;

import com.atlassian.pageobjects.TestedProduct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the product a ProductContextRunner test class runs against. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface TestedProductClass {
    Class<? extends TestedProduct<?>> value();
}

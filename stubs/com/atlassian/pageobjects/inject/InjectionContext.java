// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects.inject;

/** Hands out the objects a product's page objects and tests get injected with. */
public interface InjectionContext {
    <T> T getInstance(Class<T> type);

    /** Sets the target's fields marked with an Inject annotation (javax.inject or com.google.inject). */
    void injectMembers(Object target);
}

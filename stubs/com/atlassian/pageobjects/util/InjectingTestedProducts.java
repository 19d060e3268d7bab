// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects.util;

import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.pageobjects.inject.InjectionContext;

public final class InjectingTestedProducts {
    private InjectingTestedProducts() {
    }

    public static InjectionContext asInjectionContext(TestedProduct<?> product) {
        if (product.getPageBinder() instanceof InjectionContext) {
            return (InjectionContext) product.getPageBinder();
        }
        throw new IllegalArgumentException(product + " does not inject");
    }
}

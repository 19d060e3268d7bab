// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Makes the one instance of each tested product class in this JVM (all share the one browser). */
public final class TestedProductFactory {
    private static final Map<Class<?>, TestedProduct<?>> PRODUCTS = new ConcurrentHashMap<>();

    private TestedProductFactory() {
    }

    public static <P extends TestedProduct<?>> P create(Class<P> productClass) {
        return productClass.cast(PRODUCTS.computeIfAbsent(productClass, c -> {
            try {
                return productClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + c.getName(), e);
            }
        }));
    }
}

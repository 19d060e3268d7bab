// Stand-in for the outside test-batching library: finds the concrete top-level classes under the given
// packages whose names match the include pattern and none of the exclude patterns, scanning the classpath
// with org.reflections.
package com.atlassian.test.batching;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.reflections.Reflections;
import org.reflections.ReflectionsException;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public class DefaultTestScanner {

    public List<Class<?>> scanTests(String[] packagesToTest, String includePattern, String[] excludePatterns) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ConfigurationBuilder config = new ConfigurationBuilder()
                .setScanners(new SubTypesScanner(false))
                .addClassLoader(loader);
        FilterBuilder filter = new FilterBuilder();
        for (String pkg : packagesToTest) {
            config.addUrls(ClasspathHelper.forPackage(pkg, loader));
            filter.includePackage(pkg);
        }
        config.filterInputsBy(filter);

        Set<String> names;
        try {
            names = new TreeSet<>(new Reflections(config).getAllTypes());
        } catch (ReflectionsException noClassesFound) {
            names = Collections.emptySet();
        }
        List<Class<?>> tests = new ArrayList<>();
        for (String name : names) {
            if (!name.matches(includePattern)
                    || Arrays.stream(excludePatterns).anyMatch(name::matches)) {
                continue;
            }
            Class<?> testClass;
            try {
                testClass = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("Cannot load scanned test class " + name, e);
            }
            if (!testClass.isInterface() && !Modifier.isAbstract(testClass.getModifiers())
                    && testClass.getEnclosingClass() == null) {
                tests.add(testClass);
            }
        }
        return tests;
    }
}

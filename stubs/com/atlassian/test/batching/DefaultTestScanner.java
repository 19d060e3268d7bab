// Stand-in for the outside test-batching library: finds the concrete top-level classes under the given
// packages whose names match the include pattern and none of the exclude patterns, walking the classpath
// entries that hold those packages with org.reflections.
package com.atlassian.test.batching;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.reflections.util.ClasspathHelper;
import org.reflections.vfs.Vfs;

public class DefaultTestScanner {

    public List<Class<?>> scanTests(String[] packagesToTest, String includePattern, String[] excludePatterns) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Set<String> names = new TreeSet<>();
        for (String pkg : packagesToTest) {
            String prefix = pkg.replace('.', '/') + "/";
            for (URL url : ClasspathHelper.forPackage(pkg, loader)) {
                Vfs.Dir dir = Vfs.fromURL(url);
                try {
                    for (Vfs.File file : dir.getFiles()) {
                        String path = file.getRelativePath();
                        if (path.startsWith(prefix) && path.endsWith(".class")) {
                            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
                        }
                    }
                } finally {
                    dir.close();
                }
            }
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

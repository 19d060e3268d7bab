/*
 * Classifies test classes by whether they need a data restore and remembers those that do, so a
 * later check can tell whether a class was expected to restore data. The scanners and the weight
 * calculator call isTestUsingDataRestore, which fills a static concurrent set shared across the
 * JVM. isDataRestoreExpectedTest reads that set, so classification must happen before the check
 * for its answer to mean anything. The remaining helpers inspect annotations, runners and class
 * rule fields by reflection.
 */
package it.com.tormevex.servicedesk.atb.testscanner;

import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.google.common.collect.Sets;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.atb.batches.NoDataRestoreTestBatch;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.fixtures.TestSetupSupport;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestScannerUtils {

    private static final Logger logger = LoggerFactory.getLogger(TestScannerUtils.class);
    private static final String ASSERT_DATA_RESTORE_ALLOWED = "servicedesk-assert-data-restore-allowed-test";

    /**
     * Seeded with NoDataRestoreTestBatch so that batch class counts as expected without being
     * classified. Entries are only ever added, never removed.
     */
    private static final Set<Class<?>> dataRestoreExpected = Sets.newConcurrentHashSet(Collections.singleton(NoDataRestoreTestBatch.class));

    public static boolean isTestUsingDataRestore(Class<?> testClass) {
        boolean usingDataRestore;
        // Any public method carrying @Test, including inherited ones, makes the class a JUnit
        // test.
        if (isJUnitTest(testClass)) {
            // JUnit tests need data restore when they are in the CanAffectOtherTests category
            usingDataRestore = hasCategory(testClass, CanAffectOtherTests.class);
        } else {
            // other tests need data restore unless they are TestSetupSupport classes
            usingDataRestore = !TestSetupSupport.class.isAssignableFrom(testClass);
        }

        // Only positive results are recorded, and the set ignores the duplicate when a class is
        // classified again.
        if (usingDataRestore) {
            dataRestoreExpected.add(testClass);
        }

        return usingDataRestore;
    }

    private static boolean isUsingSuperEmptyDataSetAsClassRule(Class<?> testClass) {
        List<Field> fields = getFieldsWithAnnotation(testClass, ClassRule.class);
        return fields
                .stream()
                .filter(TestScannerUtils::isStaticField)
                .anyMatch(field -> {
                    Class<?> fieldType = field.getType();
                    // super empty data set is specified via ServiceDeskDataRestoreRule
                    if (fieldType == ServiceDeskDataRestoreRule.class) {
                        try {
                            // The field is static, so null serves as the instance. A field this
                            // class cannot access raises IllegalAccessException, which is handled
                            // below as no match.
                            ServiceDeskDataRestoreRule dataRestoreRule = ((ServiceDeskDataRestoreRule) field.get(null));
                            // Matching compares data set file names rather than object identity,
                            // so any data set naming the same file as SuperEmptyDataSet counts as
                            // a match.
                            return dataRestoreRule
                                    .getDataSet()
                                    .dataSetFileName()
                                    .equals(SuperEmptyDataSet.INSTANCE.dataSetFileName());
                        } catch (IllegalAccessException e) {
                            logger.error("Cannot access data restore rule", e);
                            return false;
                        }
                    }
                    return false;
                });
    }

    private static boolean isJUnitTest(Class<?> testClass) {
        Method[] methods = testClass.getMethods();

        for (Method method : methods) {
            if (method.getAnnotation(Test.class) != null) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasCategory(Class<?> testClass, Class<?> category) {
        Category[] categories = testClass.getAnnotationsByType(Category.class);

        for (Category categoryAnnotation : categories) {
            for (Class<?> annotatedCategory : categoryAnnotation.value()) {
                // Uses exact class equality, so a subclass of the requested category does not
                // match.
                if (annotatedCategory.equals(category)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isUsingStatelessTestRunner(Class<?> testClass) {
        RunWith runWith = testClass.getAnnotation(RunWith.class);

        // Only this exact runner class matches; a subclass of it, or a missing @RunWith, gives
        // false.
        return runWith != null && runWith.value() == ServiceDeskStatelessTestRunner.class;
    }

    /**
     * Returns the fields of a class which are annotated with the specified annotation.
     * This includes any fields in super classes of the specified class.
     */
    private static List<Field> getFieldsWithAnnotation(Class<?> clazz, Class<? extends Annotation> annotationClass) {
        List<Field> fields = new ArrayList<>();

        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(annotationClass)) {
                fields.add(field);
            }
        }

        // Recursion stops at Object, whose superclass is null, and getDeclaredFields includes
        // private fields at every level.
        if (clazz.getSuperclass() != null) {
            //test for inherited fields
            fields.addAll(getFieldsWithAnnotation(clazz.getSuperclass(), annotationClass));
        }

        return fields;
    }

    private static boolean isStaticField(Field field) {
        return Modifier.isStatic(field.getModifiers());
    }

    public static boolean isDataRestoreExpectedTest(Class<?> clazz) {
        // When the property is missing or is not "true" (case-insensitive), every class is allowed
        // and a warning is logged on each call. Only when the property is "true" does the recorded
        // set decide.
        if (!Option.option(System.getProperty(ASSERT_DATA_RESTORE_ALLOWED)).exists(Boolean::parseBoolean)) {
            logger.warn("Property is not set to assert that data restore test is annotated correctly. Allowing for local testing.");
            return true;
        }

        return dataRestoreExpected.contains(clazz);
    }
}

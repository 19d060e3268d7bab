// Product test framework (own code): JUnit runner that creates a test's @Fixture fields on the server (static ones once per class, the others before each test).
package com.atlassian.servicedesk.test.runner;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.TestFixture;
import com.atlassian.servicedesk.test.utils.EnvironmentDataFactory;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkField;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

import java.lang.reflect.Field;

public class ServiceDeskStatelessTestRunner extends BlockJUnit4ClassRunner {
    /**
     * Built once per runner, that is once per test class, and passed to every fixture's create.
     */
    private final JIRAEnvironmentData environmentData = EnvironmentDataFactory.getEnvironmentData();

    public ServiceDeskStatelessTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Statement withBeforeClasses(Statement statement) {
        // Wrapping the statement that super has already given its @BeforeClass methods means the
        // fixtures are created before those methods run; null marks the class level.
        return createFixturesBefore(super.withBeforeClasses(statement), null);
    }

    @Override
    protected Statement withBefores(FrameworkMethod method, Object target, Statement statement) {
        // The same for each test: the instance fixtures are created before the @Before methods
        // run.
        return createFixturesBefore(super.withBefores(method, target, statement), target);
    }

    private Statement createFixturesBefore(Statement next, Object target) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                for (FrameworkField fixtureField : getTestClass().getAnnotatedFields(Fixture.class)) {
                    // Static fields are handled only at class level and instance fields only per
                    // test, so each fixture is created once in its scope.
                    if (fixtureField.isStatic() == (target == null)) {
                        Field field = fixtureField.getField();
                        // This lets private fixture fields be read; the value must be a non-null
                        // TestFixture, or the cast or create throws before the test runs.
                        field.setAccessible(true);
                        ((TestFixture<?>) field.get(target)).create(environmentData);
                    }
                }
                // Runs the wrapped statement only after every matching fixture has been created;
                // if a create fails, it never runs.
                next.evaluate();
            }
        };
    }
}

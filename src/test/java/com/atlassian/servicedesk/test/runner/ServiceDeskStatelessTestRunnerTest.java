/*
 * Checks that ServiceDeskStatelessTestRunner creates a fixture once when the test instance reads
 * it in a field initializer, before the runner's befores run. The outer test runs the inner class
 * through JUnitCore and counts how often the fixture's create is called, using a static counter.
 */
package com.atlassian.servicedesk.test.runner;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.TestFixture;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The stateless tests read their fixtures while the test instance is built (RequestFeedbackCFSearcherTest's project keys),
 * before the runner's befores: the fixture must be there then, and be created once.
 */
public class ServiceDeskStatelessTestRunnerTest {
    /**
     * Static so the fixture and the outer test share it. It is reset before each run because it
     * outlives a single test.
     */
    static int created;

    static class CountingFixture extends TestFixture<String> {
        @Override
        protected String create(JIRAEnvironmentData env, RestClient fixtureResource) {
            // Each call yields a new key (project-1, then project-2), so a second creation would
            // both raise the count and make the two reads differ.
            return "project-" + (++created);
        }
    }

    @RunWith(ServiceDeskStatelessTestRunner.class)
    public static class ReadsFixtureWhenBuilt {
        @Fixture private CountingFixture project = new CountingFixture();
        /**
         * Field initializers run while JUnit builds the instance, so this get() reaches the
         * fixture before any before method.
         */
        private String projectKey = project.get();

        @Test
        public void seesTheSameFixtureInTheTest() {
            // Fails if the runner replaced the fixture after construction, since the key read at
            // build time would then differ.
            assertEquals(projectKey, project.get());
        }
    }

    @Test
    public void aFixtureReadWhileTheTestIsBuiltIsCreatedOnce() {
        created = 0;
        Result result = JUnitCore.runClasses(ReadsFixtureWhenBuilt.class);
        assertTrue(result.getFailures().toString(), result.wasSuccessful());
        // Exactly one: a count of 2 would mean the fixture was built again after the instance had
        // read it.
        assertEquals(1, created);
    }
}

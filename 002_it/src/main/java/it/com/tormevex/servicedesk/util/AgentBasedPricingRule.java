/*
 * Wraps a JUnit test that carries the nested marker annotation so that it runs only against a Jira
 * instance whose reported version is at least the threshold version. Before the test runs, the
 * wrapper enables the agent-based pricing full experience through the backdoor. When the version
 * is lower, evaluate returns without running the wrapped statement, so JUnit sees no failure.
 * Tests without the annotation pass through unchanged.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.pocketknife.api.version.SoftwareVersion;
import com.atlassian.pocketknife.api.version.VersionKit;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.fixtures.TestKitObjects$;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class AgentBasedPricingRule implements TestRule
{
    /**
     * Threshold that the instance version is compared against with isGreaterThanOrEqualTo.
     */
    static String ABPJIRAVersion = "6.2.6-SNAPSHOT";

    private static class AgentBasedStatement extends Statement
    {
        private final Statement statement;

        private AgentBasedStatement(Statement statement)
        {
            this.statement = statement;
        }

        @Override
        public void evaluate() throws Throwable
        {
            final ServiceDeskBackdoor backdoor = new ServiceDeskBackdoor(TestKitObjects$.MODULE$.initialiseEnvironmentData());
            String jiraVersion = backdoor.applicationProperties().getString("jira.version");
            // Removes the snapshot suffix before parsing, so an instance reporting
            // "6.2.6-SNAPSHOT" is compared as 6.2.6, while "6.2.5" falls below the threshold and
            // the test body is skipped.
            jiraVersion = jiraVersion.replace("-SNAPSHOT", "");
            final SoftwareVersion softwareVersion =  VersionKit.parse(jiraVersion);
            Boolean isInAgentBasedPricingWorld = softwareVersion.isGreaterThanOrEqualTo(VersionKit.parse(ABPJIRAVersion));
            if (isInAgentBasedPricingWorld)
            {
                // The full experience is switched on before the wrapped statement is evaluated, so
                // the test body runs with it already in place.
                backdoor.abpBackdoorClient().enableFullExperience();
                statement.evaluate();
            }
        }
    }


    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public static @interface AgentBasedPricingTest {

    }

    @Override
    public Statement apply(Statement base, Description description)
    {
        // Holds the marker annotation, or null when the test method lacks it, in which case base
        // is returned unwrapped.
        AgentBasedPricingTest repeat = description.getAnnotation(AgentBasedPricingTest.class);

        Statement result = base;
        if (repeat != null) {
            result = new AgentBasedStatement(base);
        }
        return result;
    }
}

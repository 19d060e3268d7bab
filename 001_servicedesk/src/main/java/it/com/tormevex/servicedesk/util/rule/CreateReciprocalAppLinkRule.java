/*
 * Gives each test a Jira instance whose only app link is a reciprocal trusted apps link to the
 * given remote host. Existing links are all deleted, the link is created, the test runs, and all
 * links are deleted again even if the test throws.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;

import it.com.tormevex.servicedesk.backdoor.AppLinksBackdoorClient;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class CreateReciprocalAppLinkRule implements TestRule {
    private final JIRAEnvironmentData envData;
    private final String remoteHost;
    private AppLinksBackdoorClient jiraAppLinksBackdoorClient;

    public CreateReciprocalAppLinkRule(JIRAEnvironmentData environmentData, String remoteHost) {
        this.envData = environmentData;
        this.remoteHost = remoteHost;
    }

    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {

            @Override
            public void evaluate() throws Throwable {
                // A fresh backdoor client is built on every evaluation and kept in a field for the
                // cleanup in finally.
                jiraAppLinksBackdoorClient = new AppLinksBackdoorClient(envData);
                jiraAppLinksBackdoorClient.deleteAllAppLinks();

                // Link creation sits outside the try, so if it fails the test does not run and no
                // cleanup runs.
                jiraAppLinksBackdoorClient.createReciprocalTrustedAppsLink(remoteHost);

                try {
                    base.evaluate();
                } finally {
                    jiraAppLinksBackdoorClient.deleteAllAppLinks();
                }
            }
        };

    }
}

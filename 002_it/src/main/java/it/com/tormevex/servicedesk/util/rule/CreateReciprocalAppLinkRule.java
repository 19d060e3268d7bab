/*
 * Gives a test a fresh reciprocal trusted-apps link from Jira to the tested product. Every
 * existing app link is deleted and a new one is created, and after the test all app links are
 * deleted again, whether the test passed or failed.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.pageobjects.TestedProduct;

import it.com.tormevex.servicedesk.backdoor.AppLinksBackdoorClient;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class CreateReciprocalAppLinkRule implements TestRule {
    private final JIRAEnvironmentData envData;
    private final TestedProduct testedProduct;
    private AppLinksBackdoorClient jiraAppLinksBackdoorClient;

    public CreateReciprocalAppLinkRule(JIRAEnvironmentData environmentData, TestedProduct testedProduct) {
        this.envData = environmentData;
        this.testedProduct = testedProduct;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The client is built anew on each evaluation from the Jira environment data given
                // to the constructor.
                jiraAppLinksBackdoorClient = new AppLinksBackdoorClient(envData);
                jiraAppLinksBackdoorClient.deleteAllAppLinks();

                jiraAppLinksBackdoorClient.createReciprocalTrustedAppsLink(testedProduct);

                try {
                    base.evaluate();
                } finally {
                    // This deletes all app links, not just the one created above, so links the
                    // test itself made are removed too.
                    jiraAppLinksBackdoorClient.deleteAllAppLinks();
                }
            }
        };
    }
}

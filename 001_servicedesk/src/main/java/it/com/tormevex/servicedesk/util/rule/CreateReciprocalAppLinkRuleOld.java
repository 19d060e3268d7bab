/*
 * Same setup and teardown as the host-string variant, except that the reciprocal link target comes
 * from a TestedProduct. Existing Jira app links are wiped, one reciprocal trusted apps link is
 * made, the test runs, and every link is deleted in finally.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.pageobjects.TestedProduct;

import it.com.tormevex.servicedesk.backdoor.AppLinksBackdoorClient;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class CreateReciprocalAppLinkRuleOld implements TestRule {
    private final JIRAEnvironmentData envData;
    private final TestedProduct testedProduct;
    private AppLinksBackdoorClient jiraAppLinksBackdoorClient;

    public CreateReciprocalAppLinkRuleOld(JIRAEnvironmentData environmentData, TestedProduct testedProduct) {
        envData = environmentData;
        this.testedProduct = testedProduct;
    }

    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {

            @Override
            public void evaluate() throws Throwable {
                jiraAppLinksBackdoorClient = new AppLinksBackdoorClient(envData);
                jiraAppLinksBackdoorClient.deleteAllAppLinks();

                // Created outside the try, so a failure here skips the test and also skips the
                // deletion in finally.
                jiraAppLinksBackdoorClient.createReciprocalTrustedAppsLink(testedProduct);

                try {
                    base.evaluate();
                } finally {
                    jiraAppLinksBackdoorClient.deleteAllAppLinks();
                }
            }
        };

    }
}

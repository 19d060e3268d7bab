/*
 * JUnit rule that gives a test a single fresh application link from Jira to Confluence. It clears
 * every app link in Jira and creates a reciprocal trusted-apps link to the Confluence URL. It then
 * runs the test and clears all links again afterwards.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.Products;
import com.atlassian.pageobjects.TestedProduct;

import it.com.tormevex.servicedesk.backdoor.AppLinksBackdoorClient;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class JiraToConfluenceCreateReciprocalAppLinkRule implements TestRule {
    private final String jiraUrl;
    private final String confluenceUrl;
    private AppLinksBackdoorClient jiraAppLinksBackdoorClient;

    public JiraToConfluenceCreateReciprocalAppLinkRule(final String jiraUrl, final String confluenceUrl) {
        this.jiraUrl = jiraUrl;
        this.confluenceUrl = confluenceUrl;
    }

    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // A new backdoor client is built on each evaluation, aimed at the Jira URL given
                // to the constructor.
                jiraAppLinksBackdoorClient = new AppLinksBackdoorClient(jiraUrl);
                jiraAppLinksBackdoorClient.deleteAllAppLinks();
                jiraAppLinksBackdoorClient.createReciprocalTrustedAppsLink((TestedProduct) Products.CONFLUENCE(), confluenceUrl);
                try {
                    base.evaluate();
                } finally {
                    // This removes every app link, not only the one created here, and it runs even
                    // if the test throws.
                    jiraAppLinksBackdoorClient.deleteAllAppLinks();
                }
            }
        };
    }
}

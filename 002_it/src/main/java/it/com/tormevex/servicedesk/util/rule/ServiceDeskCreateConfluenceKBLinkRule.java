/*
 * JUnit rule that ties a Service Desk project to a Confluence space as its knowledge base for one
 * test. It asks the backdoor for the primary Confluence app link id and links the project key to
 * the space key through that link. It then runs the test and unlinks the project afterwards.
 */
package it.com.tormevex.servicedesk.util.rule;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class ServiceDeskCreateConfluenceKBLinkRule implements TestRule {
    private final ServiceDeskBackdoor serviceDeskBackdoor;
    private final String jiraProjectKey;
    private final String spaceKey;


    public ServiceDeskCreateConfluenceKBLinkRule(final ServiceDeskBackdoor serviceDeskBackdoor,
                                                 final String jiraProjectKey,
                                                 final String spaceKey) {
        this.serviceDeskBackdoor = serviceDeskBackdoor;
        this.jiraProjectKey = jiraProjectKey;
        this.spaceKey = spaceKey;
        
    }

    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // This relies on a Confluence app link already being present in Jira, such as one
                // made by JiraToConfluenceCreateReciprocalAppLinkRule applied earlier.
                final String appLinkId = serviceDeskBackdoor.kbBackdoorClient().getPrimaryConfluenceAppLinkId();
                serviceDeskBackdoor.kbBackdoorClient().linkServiceDeskToSpace(appLinkId,jiraProjectKey,spaceKey);
                try {
                    base.evaluate();
                } finally {
                    // Unlinking goes by project key only, and it sits in a finally block so it
                    // also runs when the test fails.
                    serviceDeskBackdoor.kbBackdoorClient().unlinkServiceDesk(jiraProjectKey);
                }
            }
        };
    }
}

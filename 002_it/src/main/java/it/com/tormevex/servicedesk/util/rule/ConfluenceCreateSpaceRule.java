/*
 * JUnit rule that makes sure a Confluence space exists while a test runs and removes it
 * afterwards. Through an admin REST session it looks the space up by key. It creates the space
 * only when no match is found, runs the wrapped test, and then deletes the space in a finally
 * block.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.test.ConfluenceInjectedBaseUrlSelector;
import com.atlassian.confluence.test.rest.ConfluenceJacksonClientBuilder;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class ConfluenceCreateSpaceRule implements TestRule {
    private Space space;
    private final String confluenceUrl;
    private ConfluenceInjectedBaseUrlSelector urlSelector;
    private ConfluenceRestClient restClient;

    public ConfluenceCreateSpaceRule(Space space, String confluenceUrl) {
        this.space = space;
        this.confluenceUrl = confluenceUrl;
        this.urlSelector = new ConfluenceInjectedBaseUrlSelector(confluenceUrl);
        this.restClient = new ConfluenceRestClient(urlSelector, ConfluenceJacksonClientBuilder.newClient());
    }

    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                final SpaceService confluenceAdminSession = restClient.getAdminSession().spaceService();
                if (confluenceAdminSession.find()
                        .withKeys(space.getKey())
                        .fetchOne().isEmpty()) {
                    // The space returned by create replaces the field, so the later delete uses
                    // the server's copy. If the key already existed, the space object passed to
                    // the constructor is kept instead.
                    space = confluenceAdminSession.create(space, false);
                }
                try {
                    base.evaluate();
                } finally {
                    // This runs even when the test throws. It deletes the space whether this rule
                    // created it or it was already there before the test.
                    confluenceAdminSession.delete(space);
                }
            }
        };
    }
}

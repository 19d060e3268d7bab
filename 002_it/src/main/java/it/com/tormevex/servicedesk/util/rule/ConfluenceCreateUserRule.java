/*
 * JUnit rule that makes sure a Confluence user exists before a test runs. Over the V2 RPC admin
 * session it checks for the username, creates the user only when that username is absent, and then
 * runs the wrapped test.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.confluence.test.ConfluenceInjectedBaseUrlSelector;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rpc.VersionedRpcBaseResolver;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class ConfluenceCreateUserRule implements TestRule {
    private final ConfluenceInjectedBaseUrlSelector urlSelector;
    private final ConfluenceRpcClient confluenceRpc;
    private final UserWithDetails user;
    /**
     * Set again on each evaluation and read in the finally block. A value of true means the
     * username was found before the test, so no user was created.
     */
    private boolean userAlreadyExists;

    public ConfluenceCreateUserRule(final String confluenceUrl, UserWithDetails user) {
        this.urlSelector = new ConfluenceInjectedBaseUrlSelector(confluenceUrl);
        this.confluenceRpc = new ConfluenceRpcClient(urlSelector, VersionedRpcBaseResolver.V2);
        this.user = user;
    }

    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                userAlreadyExists = confluenceRpc.getAdminSession().getUserComponent().hasUser(user.getUsername());
                if (!userAlreadyExists) {
                    // The existence check uses only the username, while createUser receives the
                    // whole details object. A user that already exists with other details is
                    // therefore left unchanged.
                    confluenceRpc.getAdminSession().getUserComponent().createUser(user);
                }
                try {
                    base.evaluate();
                } finally {
                    if (!userAlreadyExists) {
                        // the created user is not removed
                    }
                }
            }
        };
    }
}

// Stand-in for the outside functional-test library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.functest.framework;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.webtests.util.LocalTestEnvironmentData;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.util.HashMap;
import java.util.Map;

/** The rules every functional test starts with: log in (POST rest/auth/1/session) as the test's @LoginAs user. */
public final class FuncTestRuleChain {
    private FuncTestRuleChain() {
    }

    /**
     * The test argument is ignored and the chain holds only the login rule, where the real chain
     * holds more rules built for the given test.
     */
    public static RuleChain forTest(Object test) {
        return RuleChain.outerRule(new LoginRule(new LocalTestEnvironmentData()));
    }

    private static final class LoginRule implements TestRule {
        private final JIRAEnvironmentData environmentData;

        LoginRule(JIRAEnvironmentData environmentData) {
            this.environmentData = environmentData;
        }

        @Override
        public Statement apply(Statement base, Description description) {
            LoginAs user = description.getTestClass().getAnnotation(LoginAs.class);
            if (user == null) {
                return base;
            }
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    Map<String, String> body = new HashMap<>();
                    body.put("username", user.user());
                    body.put("password", user.user());
                    ClientResponse response = Client.create()
                            .resource(environmentData.getBaseUrl().toExternalForm()).path("rest/auth/1/session")
                            .type("application/json")
                            .post(ClientResponse.class, new org.codehaus.jackson.map.ObjectMapper().writeValueAsString(body));
                    response.close();
                    if (response.getStatus() != 200) {
                        throw new IllegalStateException("Cannot log in as " + user.user() + ": HTTP " + response.getStatus());
                    }
                    base.evaluate();
                }
            };
        }
    }
}

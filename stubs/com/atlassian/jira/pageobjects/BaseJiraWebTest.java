// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects;

import com.atlassian.jira.pageobjects.config.LoginAs;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.TestedProductFactory;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/** Base of browser tests against the server: a test marked with LoginAs runs logged in, on the page it names. */
public abstract class BaseJiraWebTest {
    protected static JiraTestedProduct jira = TestedProductFactory.create(JiraTestedProduct.class);
    protected static Backdoor backdoor = jira.backdoor();

    @Rule
    public TestRule loginAsRule = (base, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            LoginAs loginAs = description.getAnnotation(LoginAs.class);
            if (loginAs != null) {
                jira.quickLoginAsAdmin();
                if (loginAs.targetPage() != Page.class) {
                    jira.visit(loginAs.targetPage());
                }
            }
            base.evaluate();
        }
    };
}

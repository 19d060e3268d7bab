/*
 * Base for integration tests, with static access to environment data and the base URL, a shared
 * backdoor, mail support and a per-test cache check rule.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.jira.functest.rule.CheckCachesRule;
import com.atlassian.jira.webtests.util.LocalTestEnvironmentData;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.rules.TestRule;

public abstract class BaseServiceDeskIntegrationTest {
    protected static LocalTestEnvironmentData environmentData() {
        return ServiceDeskIntegrationTestSetupUtils.getEnvironmentData();
    }

    protected static String baseUrl() {
        return ServiceDeskIntegrationTestSetupUtils.getBaseUrl();
    }

    //recreate the backdoor after the test class is complete
    @AfterClass
    public static void resetBackdoor() {
        // Runs after each test class, so the next class gets a fresh backdoor.
        backdoor = ServiceDeskIntegrationTestSetupUtils.createBackdoor();
    }

    /**
     * Declared before mailSupport because static fields initialise in textual order, so
     * mailSupport receives a non-null backdoor.
     */
    protected static ServiceDeskBackdoor backdoor = ServiceDeskIntegrationTestSetupUtils.createBackdoor();
    protected static MailSupport mailSupport = new MailSupport(backdoor, environmentData());

    @Rule
    public TestRule cacheCheckRule = new CheckCachesRule(() -> backdoor);
}

/*
 * Checks what admins and customers see once the service desk has more agents than its licence
 * allows. Setup creates a fresh project with six agents, one admin and one customer. It then saves
 * the current service desk licence and installs the test licence. Teardown puts the saved licence
 * back. Each test logs in through the browser and checks the page it lands on.
 */
package it.com.tormevex.servicedesk.webdriver.licensing;

import com.atlassian.servicedesk.AgentLimitExceededBanner;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.portal.MainPortalPage;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.ArrayList;
import java.util.Collection;

import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

/**
 * Tests functionality available during the "agent limit exceeded" state.
 */
public class AgentLimitExceededTest extends BaseServiceDeskWebDriverTest {

    /**
     * Opaque licence string, installed by setup for every test and replaced by the saved licence
     * in teardown; the six agents added in setup are sized against it.
     */
    private static final String MAX_5_AGENTS_LICENSE = "AAABzw0ODAoPeNqFkl1v2jAUhu/9KyztDsxxoJLCLgZXqFsHDuNDfcPkQ+UdgW0pL/6z6g/HTGA8kwUOpozG91Pg709+EWtYa7vkrOJWm+dyhRAcLAEuHwgRTVyRtaCtXhXdAms+TQR5ItcOOM0Ujf5QZ1N9I4D5Gi8292R+serwYyaw4kMNCCJdqdDaX0Q5C1MsZOTFFW+Gh5/+36MdFS9tIvarXG4SAGcGDhA37d0FW2BrkqLCYYbevF5HE/jNQl6ilG0kaQ4QxnSTpjhNZSZEz7y88whu48b9S7qZ0BI/kgJEdCcKmp6bb25nA8J97sS0wusntdXDnIocKj6B+JaK4+l9Vi3ag6enNnwD5SERA8hWE/OaHkEX+uPHy/K4LBi6nXAQ+XdXG8mHOPt2KD/ZWb10c9s2Zq08pjg3h8S+4HeKhNokKL6CvdamQmvdpcqA3P1XuDPv0tzRkdeRaV3JSsZF7edu+IAH77R3OGnKHXASkbx9RCwXMDssc8eiL3W5gxrX13zwmcsLAAFhXwXnvB8HuTwftJIfKkDS2PE2T8a+RNpYvdT06xIbRQ7cmAlI07B0iCN1tb1LbtMVeFQ6hAH7k8nEqmku2vK6E3aLOI1bONVVTJfGS5OOvLEPMbdLsTu782aeJ1JFJD4oLLNAvS6CFVcqO7iDMQ9sVnwXA17b5";
    private static final UserWithRoles ADMIN = UserWithRoles.jiraAdminUser();
    private static final UserWithRoles CUSTOMER = UserWithRoles.customerUser();
    /**
     * Per-test state written by setup: the new project key, its portal id as text, and the licence
     * to restore afterwards.
     */
    private String projectKey;
    private String portalId;
    private String originalLicense;

    /**
     * The data restore is nested inside the base WebDriver class rule, so the restore runs once
     * for the whole class, inside that rule.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Before
    public void setup() {
        // The data set is restored only once per class, but setup builds a new project before
        // every test, so a random key keeps those projects from colliding.
        projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        Collection<UserWithRoles> users = new ArrayList<UserWithRoles>();
        // one agent more than the license allows
        for (int i = 0; i < 6; i++) {
            users.add(UserWithRoles.agentUser());
        }
        users.add(ADMIN);
        users.add(CUSTOMER);
        // The setup holds a single project, so the portal id is read from the first project
        // response and later passed as the page argument when the customer logs in.
        IntegrationTestSetup setup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        IntegrationTestSetupResponse response = backdoor.testSetupBackdoor().setupTestData(setup);
        portalId = String.valueOf(response.getProjectSetupResponses().get(0).getPortalId());
        // The licence must be read before it is replaced on the next line; otherwise teardown
        // would restore the test licence instead of the original.
        originalLicense = backdoor.applicationLicenseBackdoorClient().getLicense("jira-servicedesk");
        updateSDLicense(MAX_5_AGENTS_LICENSE);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so later classes get the original licence back.
        updateSDLicense(originalLicense);
    }

    public static void updateSDLicense(String license) {
        backdoor.applicationLicenseBackdoorClient().updateLicense("jira-servicedesk", license);
    }

    @Test
    public void testAgentCountExceededBanner() {
        // The admin is sent to the project's queues page and should see the over-limit banner
        // there.
        String url = "/projects/" + projectKey + "/queues/";
        AgentLimitExceededBanner banner = login(ADMIN.getUsername(), ADMIN.getPassword(), AgentLimitExceededBanner.class, url);
        Assert.assertThat(banner.getErrorMessage(), Matchers.containsString("Your JIRA Service Desk license's user limit is exceeded"));
    }

    @Test
    public void testCustomerPortalAccessible() {
        // Customers should still reach the portal although the agent limit is exceeded.
        MainPortalPage portal = login(CUSTOMER.getUsername(), CUSTOMER.getPassword(), MainPortalPage.class, portalId);
        Assert.assertTrue(portal.isAt().now());
    }
}

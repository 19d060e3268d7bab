/*
 * Checks in a real browser that a JavaScript module loaded through require under the name
 * servicedesk/underscore can be called on an agent page and on the customer portal. Each test logs
 * in one fixture user on one page, then assertAvailable runs a script through WebDriver that calls
 * size on a four-element array and expects 4 back. The admin fixture is made admin and agent of
 * the project and the customer fixture its customer, which gives each login the role its page
 * needs.
 */
package it.com.tormevex.servicedesk.webdriver.javascript;

import com.atlassian.servicedesk.agent.customers.CustomerAndOrganizationPage;
import com.atlassian.servicedesk.pageobjects.customer.CustomerSharedPortalPage;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.openqa.selenium.JavascriptExecutor;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture.createProject;
import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class PublicAvailableVendorLibraryTest extends BaseServiceDeskWebDriverTest
{
    @ClassRule
    public static TestRule rule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule);

    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @Fixture
    private static UserFixture admin = createUser().build();

    @Fixture
    private static UserFixture customer = createUser().build();

    @Fixture
    private static SDProjectFixture testProject = createProject(admin)
            .withUser(admin, ADMIN, AGENT)
            .withUser(customer, CUSTOMER)
            .build();

    @Test
    public void libraryIsAvailableOnAgentPage()
    {
        // The agent page is opened for the fixture project's key, so the admin needs the agent
        // role granted in the project fixture.
        login(admin, CustomerAndOrganizationPage.class, testProject.get().getProjectKey());

        assertAvailable();
    }

    @Test
    public void libraryIsAvailableOnCustomerPortal()
    {
        login(customer, CustomerSharedPortalPage.class);

        assertAvailable();
    }

    private void assertAvailable()
    {
        JavascriptExecutor jsExecutor = (JavascriptExecutor) product.getTester().getDriver();
        // Script errors, such as require not finding the module, come back as an exception from
        // executeScript and fail the test; the array has four items, so a working size returns 4.
        Object result = jsExecutor.executeScript("return require(\"servicedesk/underscore\").size([1,2,3,99]);", new Object[0]);

        assertThat(result, notNullValue());
        // WebDriver can return a JavaScript number as a Long or a Double, so the check accepts any
        // Number and longValue converts it before the comparison.
        assertThat(result, instanceOf(Number.class));

        final long longValue = ((Number) result).longValue();

        assertThat(longValue, is(4L));
    }
}

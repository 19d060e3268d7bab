/*
 * Shared setup for the canned-response browser tests. It declares a static admin user fixture and
 * a service desk project in which that user is both admin and agent. Before each test it logs that
 * user in and creates one customer request through the backdoor client, storing the request's key
 * in issueKey for the subclasses. After each test it clicks the comment cancel button if one is
 * present. Subclasses can call acceptConfirmationDialogIfExists to dismiss a browser confirm
 * prompt.
 */
package it.com.tormevex.servicedesk.webdriver.cannedresponses;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.ClickableHelper;

import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.CustomerRequestTestHelper;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.junit.After;
import org.junit.Before;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.WebDriver;

public abstract class BaseCannedResponseWebDriverTest extends BaseServiceDeskWebDriverTest {

    @Fixture
    protected static UserFixture adminFixture = UserFixture.createUser().build();

    /**
     * Built from adminFixture, so that field must be declared first: static initialisers run in
     * declaration order.
     */
    @Fixture
    protected static SDProjectFixture testProject = SDProjectFixture.createProject(adminFixture)
            .withUser(adminFixture, UserRole.ADMIN, UserRole.AGENT)
            .build();

    /**
     * Read from the fixture when each test instance is constructed; setup and the subclasses use
     * these credentials.
     */
    protected final UserResponse admin = adminFixture.get();

    /**
     * Static but overwritten by setup before every test, so each test opens the request created
     * just for it.
     */
    protected static String issueKey;

    @Before
    public void setup() {
        product.quickLogin(admin.getUsername(), admin.getPassword());

        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        CustomerRequestTestHelper customerRequestTestHelper = new CustomerRequestTestHelper();

        // The request is created through the client rather than the UI, so each test starts from a
        // fresh issue with no comments typed.
        CustomerRequestDTO issueData = customerRequestTestHelper.createRequest(admin.getUsername(), admin.getPassword(), customerRequestClient, testProject.get(),
                "Get IT help", "My Issue", "My Issue Description");

        issueKey = issueData.getIssueKey();
    }

    @After
    public void tearDown() {
        // if there is cancel button, make sure we close the text area
        ClickableHelper.clickIfExists(product.getTester().getDriver(), By.cssSelector(".sd-comment-buttons button.cancel"));
    }

    /**
     * Accepts the browser confirmation dialog, if one is open.
     */
    protected void acceptConfirmationDialogIfExists(WebDriver driver) {
        // switchTo().alert() throws NoAlertPresentException when no dialog is open; swallowing it
        // lets callers invoke this unconditionally.
        try {
            final Alert confirmationAlert = driver.switchTo().alert();
            if (confirmationAlert != null) {
                confirmationAlert.accept();
            }
        } catch (final NoAlertPresentException ignored) {
            // Ignore ...
        }
    }
}

package it.com.tormevex.servicedesk.util;

import com.atlassian.Products;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.pageobjects.Page;
import com.atlassian.servicedesk.portal.BlankPage;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.webdriver.testing.rule.LogPageSourceRule;
import com.atlassian.webdriver.testing.rule.WebDriverScreenshotRule;

import it.com.tormevex.servicedesk.util.rule.TestDebuggingRule;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.slf4j.LoggerFactory;

/**
 * A base functional test class for end to end testing of the ServiceDesk plugin.
 */
public abstract class BaseServiceDeskWebDriverTest extends BaseServiceDeskIntegrationTest {

    protected static final JiraTestedProduct product = Products.JIRA();
    private static final WebDriver productTesterDriver = product.getTester().getDriver();

    /**
     * Uses the WebDriverTester to login to any page as any user and try to bind to it.
     *
     * @param username  The username to login with
     * @param password  The password to login with
     * @param pageClass The target page to try to bind after logging in
     * @param args      any additional arguments to use on the target page
     * @return The pageClass, bound if possible
     */
    protected <T extends Page> T login(String username, String password, Class<T> pageClass, Object... args) {
        // Credentials go in the query string, so loading the target page also logs in as this
        // user.
        String passwordString = "os_username=" + username + "&os_password=" + password;

        // The page is only delayed-bound to read its relative URL; no navigation happens here.
        String url = product.getPageBinder().delayedBind(pageClass, args).get().getUrl();

        // Uses & if the page URL already has a query so the existing parameters are kept.
        if (!url.contains("?")) {
            url += "?" + passwordString;
        } else {
            url += "&" + passwordString;
        }

        product.getTester().gotoUrl(product.getProductInstance().getBaseUrl() + url);

        return product.getPageBinder().bind(pageClass, args);
    }

    /**
     * Uses the WebDriverTester to login to any page as any user and try to bind to it.
     *
     * @param userFixture The username and password to log in with
     * @param pageClass   The target page to try to bind after logging in
     * @param args        Any additional arguments to use on the target page
     * @return The pageClass, bound if possible
     */
    protected <T extends Page> T login(UserFixture userFixture, Class<T> pageClass, Object... args) {
        return login(userFixture.get().getUsername(), userFixture.get().getPassword(), pageClass, args);
    }

    @Before
    public final void setUp() {
        setupWebDriverEnvironment();
    }

    private void setupWebDriverEnvironment() {
        try {
            // Dismisses any alert left by an earlier test; when none is open the driver throws and
            // this is ignored.
            product.getTester().getDriver().switchTo().alert().accept();
        } catch (RuntimeException ignored) {
            // ignore!
        }
        // A fixed window size keeps page layout the same across runs.
        productTesterDriver.manage().window().setSize(new Dimension(1280, 1024));
        // Zero implicit wait, so element lookups fail at once unless a test waits explicitly.
        productTesterDriver.manage().timeouts().implicitlyWait(0, TimeUnit.SECONDS);
        // Clearing cookies drops the session of the previous test's user.
        productTesterDriver.manage().deleteAllCookies();

        // Local storage is per origin, so a product page must be loaded before the script below
        // clears it.
        product.getPageBinder().navigateToAndBind(BlankPage.class);

        // Disable websudo
        product.backdoor().websudo().disable();
        if (productTesterDriver instanceof JavascriptExecutor) {
            ((JavascriptExecutor) productTesterDriver).executeScript(
                    "window.localStorage.clear();" +
                    "window.localStorage.setItem('isWebdriver', true);");
        }
    }

    public static TestRule baseServiceDeskWebDriverClassRule = RuleChain.emptyRuleChain();

    /**
     * Screenshot rule is outermost, then page source logging, then the debugging rule around the
     * test.
     */
    @Rule
    public TestRule baseServiceDeskWebDriverRule = RuleChain.outerRule(new WebDriverScreenshotRule(productTesterDriver))
                                                             .around(new LogPageSourceRule(productTesterDriver,
                                                                     LoggerFactory.getLogger("FailedTestHtml")))
                                                             .around(new TestDebuggingRule(productTesterDriver,
                                                                     backdoor));

    /**
     * Returns the text "Malformed URL" instead of a path if the current URL cannot be parsed.
     */
    protected String getCurrentPath() {
        try {
            return new URL(product.getTester().getDriver().getCurrentUrl()).getPath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "Malformed URL";
        }
    }

    protected void refreshCurrentPage() {
        productTesterDriver.navigate().refresh();
    }
}

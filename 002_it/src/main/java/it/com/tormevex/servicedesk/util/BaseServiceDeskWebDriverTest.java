/*
 * Base class for browser tests against the product. A single static product and driver serve every
 * test. Before each test, setUp resets the browser: it dismisses any alert, sets the window size
 * and zero implicit wait, clears cookies, makes sure the browser is on the product origin,
 * disables websudo, and resets localStorage. The rule chain wraps each test with screenshot,
 * page-source logging and debugging rules. login reaches a page as a given user by adding
 * credential parameters to the page URL and then binding the page object.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.Products;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.pageobjects.Page;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.portal.BlankPage;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.webdriver.testing.annotation.TestedProductClass;
import com.atlassian.webdriver.testing.rule.LogPageSourceRule;
import com.atlassian.webdriver.testing.rule.WebDriverScreenshotRule;
import com.atlassian.webdriver.testing.runner.ProductContextRunner;

import it.com.tormevex.servicedesk.util.rule.TestDebuggingRule;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.slf4j.LoggerFactory;

@TestedProductClass(JiraTestedProduct.class)
@RunWith(ProductContextRunner.class)
public abstract class BaseServiceDeskWebDriverTest extends BaseServiceDeskIntegrationTest {
    /**
     * The product we are testing.
     */
    protected static final JiraTestedProduct product = Products.JIRA();

    /**
     * The driver provided by {@link #product}'s tester.
     */
    private static final WebDriver productTesterDriver = product.getTester().getDriver();

    @Before
    public final void setUp() {
        setupWebDriverEnvironment();
    }

    public static TestRule baseServiceDeskWebDriverClassRule = RuleChain.emptyRuleChain();

    /**
     * The screenshot rule is the outermost and TestDebuggingRule the innermost. A failure passes
     * through the debugging rule first, then page-source logging, then the screenshot.
     */
    @Rule
    public TestRule baseServiceDeskWebDriverRule = RuleChain
            .outerRule(new WebDriverScreenshotRule(productTesterDriver))
            .around(new LogPageSourceRule(productTesterDriver, LoggerFactory.getLogger("FailedTestHtml")))
            .around(new TestDebuggingRule(productTesterDriver, backdoor));

    /**
     * @param username The username to log in as
     * @param password The password of the user
     * @param pageClass The page to navigate to
     * @param params The parameters of the page
     * @return The bound page object, visited as the logged in user
     */
    protected <T extends Page> T login(String username, String password, Class<T> pageClass, Object... params) {
        // Query fragment that logs in through request parameters when the page is loaded.
        String passwordString = "os_username=" + username + "&os_password=" + (password);

        // delayedBind is used only to read the page's URL. The page is not visited here.
        String url = product.getPageBinder().delayedBind(pageClass, params).get().getUrl();
        // Picks the separator so the credentials join an existing query string. For example,
        // "/portal" becomes "/portal?os_username=u&os_password=p", and "/portal?x=1" becomes
        // "/portal?x=1&os_username=u&os_password=p".
        if (!url.contains("?")) {
            url += "?" + passwordString;
        } else {
            url += "&" + passwordString;
        }
        product.getTester().gotoUrl(product.getProductInstance().getBaseUrl() + url);

        // Binding after navigation gives a page object for the page now shown as the logged-in
        // user.
        return product.getPageBinder().bind(pageClass, params);
    }

    /**
     * Reads the credentials from the fixture's user and delegates to the string overload.
     */
    protected <T extends Page> T login(UserFixture userFixture, Class<T> pageClass, Object... params) {
        return login(userFixture.get().getUsername(), userFixture.get().getPassword(), pageClass, params);
    }

    /**
     * The order of these steps matters. An alert left open would block the driver calls that
     * follow, so it is accepted first, and the exception thrown when no alert is present is
     * ignored. Clearing cookies ends any login from an earlier test. localStorage belongs to the
     * current origin, so the browser is moved onto the product's base URL before the script clears
     * it.
     */
    private void setupWebDriverEnvironment() {
        try {
            product.getTester().getDriver().switchTo().alert().accept();
        } catch (RuntimeException e) {
            //do nothing
        }
        productTesterDriver.manage().window().setSize(new Dimension(1280, 1024));
        // A zero implicit wait makes element lookups fail at once instead of polling.
        productTesterDriver.manage().timeouts().implicitlyWait(0, TimeUnit.SECONDS);
        productTesterDriver.manage().deleteAllCookies();

        if(!productTesterDriver.getCurrentUrl().startsWith(product.environmentData().getBaseUrl().toString())) {
            product.getPageBinder().navigateToAndBind(BlankPage.class);
        }

        product.backdoor().websudo().disable();

        // The script runs only if the driver can execute JavaScript. It empties localStorage and
        // sets the 'isWebdriver' entry.
        if (productTesterDriver instanceof JavascriptExecutor) {
            ((JavascriptExecutor) productTesterDriver).executeScript(
                    "window.localStorage.clear();" +
                            "window.localStorage.setItem('isWebdriver', true);"
            );
        }
    }

    /**
     * Returns only the path of the current URL, without host or query. If the URL cannot be
     * parsed, it returns the literal text "Malformed URL".
     */
    protected String getCurrentPath() {
        try {
            return new URL(product.getTester().getDriver().getCurrentUrl()).getPath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "Malformed URL";
        }
    }
}

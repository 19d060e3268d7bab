// Stand-in for the outside library com.atlassian.confluence.webdriver: only the members this suite calls, working on Selenium.
package com.atlassian.confluence.webdriver.pageobjects;

import com.atlassian.confluence.it.User;
import com.atlassian.pageobjects.DefaultProductInstance;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.pageobjects.binder.InjectingBinder;
import com.atlassian.webdriver.pageobjects.DefaultWebDriverTester;
import com.atlassian.webdriver.pageobjects.WebDriverTester;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The wiki host, at the base URL of the system property http.confluence.url. */
public class ConfluenceTestedProduct implements TestedProduct<WebDriverTester> {
    private final ProductInstance productInstance = new DefaultProductInstance(
            System.getProperty("http.confluence.url", "http://localhost:1990/confluence"), "confluence");
    private final WebDriverTester tester = new DefaultWebDriverTester();
    private final InjectingBinder binder = new InjectingBinder(this);

    @Override
    public <P extends Page> P visit(Class<P> pageClass, Object... args) {
        return binder.navigateToAndBind(pageClass, args);
    }

    @Override
    public PageBinder getPageBinder() {
        return binder;
    }

    @Override
    public ProductInstance getProductInstance() {
        return productInstance;
    }

    @Override
    public WebDriverTester getTester() {
        return tester;
    }

    /** Logs the user in through the login action, then opens the page. */
    public <P extends Page> P login(User user, Class<P> pageClass, Object... args) {
        tester.gotoUrl(productInstance.getBaseUrl() + "/dologin.action?os_username="
                + URLEncoder.encode(user.getUsername(), StandardCharsets.UTF_8)
                + "&os_password=" + URLEncoder.encode(user.getPassword(), StandardCharsets.UTF_8));
        return visit(pageClass, args);
    }
}

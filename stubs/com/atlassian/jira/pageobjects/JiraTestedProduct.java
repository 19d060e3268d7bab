// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects;

import com.atlassian.jira.pageobjects.navigator.AdvancedSearch;
import com.atlassian.jira.pageobjects.pages.DashboardPage;
import com.atlassian.jira.pageobjects.pages.JiraLoginPage;
import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.jira.webtests.util.LocalTestEnvironmentData;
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

/** The server under test, at the base URL of the test environment (localtest.properties / jira.* properties). */
public class JiraTestedProduct implements TestedProduct<WebDriverTester> {
    private static final String ADMIN = "admin";

    private final JIRAEnvironmentData environmentData;
    private final ProductInstance productInstance;
    private final WebDriverTester tester = new DefaultWebDriverTester();
    private final Backdoor backdoor;
    private final InjectingBinder binder;

    public JiraTestedProduct() {
        this(new LocalTestEnvironmentData());
    }

    public JiraTestedProduct(JIRAEnvironmentData environmentData) {
        this.environmentData = environmentData;
        this.productInstance = new DefaultProductInstance(environmentData.getBaseUrl().toString(), "jira");
        this.backdoor = new Backdoor(environmentData);
        this.binder = new InjectingBinder(this)
                .register(JIRAEnvironmentData.class, environmentData)
                .register(Backdoor.class, backdoor);
    }

    @Override
    public <P extends Page> P visit(Class<P> pageClass, Object... args) {
        return binder.navigateToAndBind(pageClass, args);
    }

    public <P extends Page> P goTo(Class<P> pageClass, Object... args) {
        return visit(pageClass, args);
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

    public JIRAEnvironmentData environmentData() {
        return environmentData;
    }

    public Backdoor backdoor() {
        return backdoor;
    }

    /** Logs in by loading a page with the credentials as request parameters. */
    public void quickLogin(String username, String password) {
        tester.gotoUrl(productInstance.getBaseUrl() + "/secure/MyJiraHome.jspa?os_username=" + encode(username)
                + "&os_password=" + encode(password));
    }

    public <P extends Page> P quickLogin(String username, String password, Class<P> pageClass, Object... args) {
        quickLogin(username, password);
        return visit(pageClass, args);
    }

    public void quickLoginAsAdmin() {
        quickLogin(ADMIN, ADMIN);
    }

    public <P extends Page> P quickLoginAsAdmin(Class<P> pageClass, Object... args) {
        return quickLogin(ADMIN, ADMIN, pageClass, args);
    }

    public JiraLoginPage gotoLoginPage() {
        return visit(JiraLoginPage.class);
    }

    /** Ends the browser's session with the server. */
    public void logout() {
        tester.gotoUrl(productInstance.getBaseUrl() + "/logout");
        tester.getDriver().manage().deleteAllCookies();
    }

    public DashboardPage gotoHomePage() {
        return visit(DashboardPage.class);
    }

    public void goToAdminHomePage() {
        tester.gotoUrl(productInstance.getBaseUrl() + "/secure/admin/ViewApplicationProperties.jspa");
    }

    public ViewIssuePage goToViewIssue(String issueKey) {
        return visit(ViewIssuePage.class, issueKey);
    }

    public AdvancedSearch goToIssueNavigator() {
        return visit(AdvancedSearch.class);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

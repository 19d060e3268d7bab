/*
 * Integration tests that install a remote Connect app, served by a local runner, into the product
 * and check that its web items and web panels show up at Service Desk portal and agent locations
 * with the right context values in their URLs. Class setup starts the runner with an app
 * descriptor built from the static module arrays, then creates one project and one customer
 * request through backdoor clients; these are kept in static fields that the tests read. Each test
 * logs in to one page, finds the app's modules by their full keys, and checks link text, panel
 * content and the query parameters filled into their URLs. Teardown deletes the project and then
 * stops and uninstalls the app.
 */
package it.com.tormevex.servicedesk.webdriver.connect;

import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.timeout.DefaultTimeouts;
import com.atlassian.plugin.connect.modules.beans.AddonUrlContext;
import com.atlassian.plugin.connect.modules.beans.WebItemModuleBean;
import com.atlassian.plugin.connect.modules.beans.WebPanelModuleBean;
import com.atlassian.plugin.connect.modules.beans.WebSectionModuleBean;
import com.atlassian.plugin.connect.modules.beans.nested.I18nProperty;
import com.atlassian.plugin.connect.modules.util.ModuleKeyUtils;
import com.atlassian.plugin.connect.test.common.pageobjects.ConnectPageOperations;
import com.atlassian.plugin.connect.test.common.pageobjects.RemoteWebPanel;
import com.atlassian.plugin.connect.test.common.servlet.ConnectAppServlets;
import com.atlassian.plugin.connect.test.common.servlet.ConnectRunner;
import com.atlassian.servicedesk.admin.ReportsPage;
import com.atlassian.servicedesk.agent.queues.QueuesPage;
import com.atlassian.servicedesk.customer.allreqfilter.AllRequestFilterPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.portal.CreateRequestPage;
import com.atlassian.servicedesk.portal.MainPortalPage;
import com.atlassian.servicedesk.portal.ProfilePage;
import com.atlassian.servicedesk.portal.RequestDetailsPage;
import com.atlassian.servicedesk.portal.SmartPortalPage;
import com.atlassian.servicedesk.portal.features.PortalHeader;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.servicedesk.backdoor.PortalRequestBackdoorClient;
import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.data.restore.RBPDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.hamcrest.CustomTypeSafeMatcher;
import org.hamcrest.Matcher;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static com.google.common.collect.Lists.newArrayList;
import static it.com.tormevex.servicedesk.webdriver.connect.matchers.PageElementMatchers.isLink;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.Assert.assertTrue;

/**
 * Marked as able to affect other tests, since it installs an app and creates a project on the
 * shared product instance.
 */
@Category({CanAffectOtherTests.class})
public class ConnectPluginPointsTest extends BaseServiceDeskWebDriverTest
{
    private static final String ADMIN = "admin";
    private static final String GET_IT_HELP = "Get IT help";
    // PROJECT_ID, REPORTER, SUMMARY and DESCRIPTION name the fields sent when the request is
    // created.
    private static final String PROJECT_ID = "projectId";
    private static final String REPORTER = "reporter";
    private static final String SUMMARY = "summary";
    private static final String DESCRIPTION = "description";
    // ISSUE_ID, ISSUE_KEY and REQUEST_TYPE_ID are keys read back from the map returned for the
    // created request.
    private static final String ISSUE_ID = "issueId";
    private static final String ISSUE_KEY = "issueKey";
    private static final String REQUEST_TYPE_ID = "requestTypeId";
    // Set once in setup and reused by every test; getModuleKey reads the app key from it, and
    // teardown stops it.
    private static ConnectRunner connectRunner;
    private static ConnectPageOperations connectPageOperations;
    private static ProjectResponse testProject;
    // Raw map returned by the customer request client; values are untyped, so tests call toString
    // on them before comparing with URL parameters.
    private static Map testRequest;

    // The base WebDriver rule is the outer rule, so it is set up before the data set is restored
    // and torn down after it. Both wrap the BeforeClass and AfterClass methods, so the restore
    // finishes before setup creates its project.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
        .around(new ServiceDeskDataRestoreRule(backdoor, RBPDataSet.INSTANCE));

    @BeforeClass
    public static void setup() throws Exception
    {
        // The app must be running and installed before any page is loaded, because the pages
        // render its modules from the descriptor this runner serves.
        connectRunner = setupConnectRunner().start();
        // Binds page operations to the same page binder and driver the login helper uses, so panel
        // and item lookups act on the page that was last opened.
        connectPageOperations = new ConnectPageOperations(product.getPageBinder(), product.getTester().getDriver());
        // The key is a random 10-character string; the same key is used to read the project back
        // from the setup response.
        testProject = createTestProject(IntegrationTestSetupGenerator.getRandomString(10));
        // The request type is looked up by its display name in the new project.
        RequestTypeResponse testRequestType = testProject.requestType(GET_IT_HELP);
        // Creates the single request whose issue key, issue id and request type id the
        // request-level tests expect in URLs.
        testRequest = createTestRequest(testProject, testRequestType, "Test", "Test", "admin");
    }

    @AfterClass
    public static void teardown() throws Exception
    {
        // The project is deleted before the app is uninstalled.
        backdoor.project().deleteProject(testProject.getProjectKey());
        connectRunner.stopAndUninstall();
    }

    @Ignore("See SDECO-256 - Currently there is no way of getting add-ons that are served off HTTP to be installed in prod mode")
    @Test
    public void testPortalOfPortalsPage()
    {
        SmartPortalPage smartPortalPage = login("admin", "admin", SmartPortalPage.class);

        // On this page there is no service desk, request or request type in context, so each
        // parameter is expected to be present with an empty value.
        String expectedServiceDeskId = "";
        String expectedRequestId = "";
        String expectedRequestTypeId = "";

        testCommonPortalPanels(expectedServiceDeskId, expectedRequestId, expectedRequestTypeId);
    }

    @Ignore("See SDECO-256 - Currently there is no way of getting add-ons that are served off HTTP to be installed in prod mode")
    @Test
    public void testPortalPage()
    {
        // The portal id is passed to the page so that it opens one service desk's portal.
        MainPortalPage mainPortalPage = login("admin", "admin", MainPortalPage.class, testProject.getPortalId().toString());

        // Only the service desk is in context here, so the request and request type values are
        // expected to be empty.
        String expectedServiceDeskId = testProject.getServiceDeskId().toString();
        String expectedRequestId = "";
        String expectedRequestTypeId = "";

        testCommonPortalPanels(expectedServiceDeskId, "", "");
    }

    @Ignore("See SDECO-256 - Currently there is no way of getting add-ons that are served off HTTP to be installed in prod mode")
    @Test
    public void testProfilePage()
    {
        ProfilePage profilePage = login("admin", "admin", ProfilePage.class);
        String expectedServiceDeskId = "";
        String expectedRequestId = "";
        String expectedRequestTypeId = "";

        // The profile actions must include a link whose id is the full web item key and whose text
        // is the item's name. Its URL must reach the hello route and carry all three context
        // parameters empty.
        assertThat(
                profilePage.getProfileActions(),
                hasItem(isLink(
                        equalTo(getWebItemKey(connectRunner, "my-profile-action")),
                        equalTo("Connect profile action web item"),
                        allOf(
                                containsString("hello"),
                                hasQueryParameterWithValue("servicedesk_serviceDeskId", expectedServiceDeskId),
                                hasQueryParameterWithValue("servicedesk_requestId", expectedRequestId),
                                hasQueryParameterWithValue("servicedesk_requestTypeId", expectedRequestTypeId)))));

        // Waits for the iframe content to load before reading its text and source URL.
        RemoteWebPanel myProfilePanel = connectPageOperations.findWebPanel(getModuleKey(connectRunner, "my-profile-panel")).waitUntilContentLoaded();
        assertTrue("profile panel should contain hello world", myProfilePanel.containsHelloWorld());

        assertThat(myProfilePanel.getIFrameSourceUrl(), allOf(
            hasQueryParameterWithValue("servicedesk_serviceDeskId", expectedServiceDeskId),
            hasQueryParameterWithValue("servicedesk_requestId", expectedRequestId),
            hasQueryParameterWithValue("servicedesk_requestTypeId", expectedRequestTypeId)));
    }

    @Ignore("See SDECO-256 - Currently there is no way of getting add-ons that are served off HTTP to be installed in prod mode")
    @Test
    public void testUserMenu()
    {
        login("admin", "admin", ProfilePage.class);
        // Binds the portal header on the profile page that was just opened to reach the user menu.
        PortalHeader header = product.getPageBinder().bind(PortalHeader.class);
        String expectedServiceDeskId = "";
        String expectedRequestId = "";
        String expectedRequestTypeId = "";
        assertThat(
                header.getUserDropdown().getLinks(),
                hasItem(isLink(
                        equalTo(getWebItemKey(connectRunner, "my-user-menu-action")),
                        equalTo("Connect profile action web item"),
                        allOf(
                                containsString("hello"),
                                hasQueryParameterWithValue("servicedesk_serviceDeskId", expectedServiceDeskId),
                                hasQueryParameterWithValue("servicedesk_requestId", expectedRequestId),
                                hasQueryParameterWithValue("servicedesk_requestTypeId", expectedRequestTypeId)))));
    }

    @Ignore("See SDECO-256 - Currently there is no way of getting add-ons that are served off HTTP to be installed in prod mode")
    @Test
    public void testCreateRequestPage()
    {
        // The page is opened with the portal id and the created request's type id, so the panels
        // get both the service desk and the request type in context.
        CreateRequestPage createRequestPage = login("admin", "admin", CreateRequestPage.class, testProject.getPortalId().toString(),
                testRequest.get(REQUEST_TYPE_ID).toString());

        String expectedServiceDeskId = testProject.getServiceDeskId().toString();
        String expectedRequestId = "";
        // The request id stays empty because no request exists yet on a create page.
        String expectedRequestTypeId = testRequest.get(REQUEST_TYPE_ID).toString();

        testCommonPortalPanels(expectedServiceDeskId, "", expectedRequestTypeId);
    }

    @Ignore("See SDECO-256 - Currently there is no way of getting add-ons that are served off HTTP to be installed in prod mode")
    @Test
    public void testRequestDetailsPage()
    {
        // The page is opened with the portal id and the request's issue key.
        RequestDetailsPage requestDetailsPage = login("admin", "admin", RequestDetailsPage.class, testProject.getPortalId().toString(),
                testRequest.get(ISSUE_KEY));

        String expectedServiceDeskId = testProject.getServiceDeskId().toString();
        // The request id parameter is expected to carry the numeric issue id, not the issue key
        // used to open the page.
        String expectedRequestId = testRequest.get(ISSUE_ID).toString();
        String expectedRequestTypeId = testRequest.get(REQUEST_TYPE_ID).toString();

        testCommonPortalPanels(expectedServiceDeskId, expectedRequestId, expectedRequestTypeId);

        // Besides the common panels, this page must show the request action link with all three
        // context values filled in.
        assertThat(
                requestDetailsPage.getRequestActions(),
                hasItem(isLink(
                        equalTo(getWebItemKey(connectRunner, "my-request-action")),
                        equalTo("Connect request action web item"),
                        allOf(
                                containsString("hello"),
                                hasQueryParameterWithValue("servicedesk_serviceDeskId", expectedServiceDeskId),
                                hasQueryParameterWithValue("servicedesk_requestId", expectedRequestId),
                                hasQueryParameterWithValue("servicedesk_requestTypeId", expectedRequestTypeId)))));

        // The request panel gets the same three context values as the action link above.
        RemoteWebPanel myRequestPanel = connectPageOperations.findWebPanel(getModuleKey(connectRunner, "my-request-panel")).waitUntilContentLoaded();
        assertTrue("request details panel should contain hello world", myRequestPanel.containsHelloWorld());

        assertThat(myRequestPanel.getIFrameSourceUrl(), allOf(
            hasQueryParameterWithValue("servicedesk_serviceDeskId", expectedServiceDeskId),
            hasQueryParameterWithValue("servicedesk_requestId", expectedRequestId),
            hasQueryParameterWithValue("servicedesk_requestTypeId", expectedRequestTypeId)));
    }

    @Ignore("See SDECO-256 - Currently there is no way of getting add-ons that are served off HTTP to be installed in prod mode")
    @Test
    public void testUserRequestsPage()
    {
        AllRequestFilterPage allRequestFilterPage = login("admin", "admin", AllRequestFilterPage.class);

        String expectedServiceDeskId = "";
        String expectedRequestId = "";
        String expectedRequestTypeId = "";

        testCommonPortalPanels(expectedServiceDeskId, expectedRequestId, expectedRequestTypeId);
    }

    @Ignore("See SDECO-256 - Currently there is no way of getting add-ons that are served off HTTP to be installed in prod mode")
    @Test
    public void testCustomReport()
    {
        // The path segment "addon/some.plugin.key__my-report" matches the URL of the my-report web
        // item and the location of the my-custom-report panel, so the report page hosts that
        // panel.
        login("admin", "admin", ReportsPage.class, testProject.getProjectKey(), "addon/some.plugin.key__my-report", null);
        RemoteWebPanel myReport = connectPageOperations.findWebPanel(getModuleKey(connectRunner, "my-custom-report")).waitUntilContentLoaded();
        // Polls with default timeouts, because the panel text may still change after the load wait
        // returns.
        Poller.waitUntilTrue(Queries.forSupplier(new DefaultTimeouts(), myReport::containsHelloWorld));
    }

    @Ignore("See SDECO-256 - Currently there is no way of getting add-ons that are served off HTTP to be installed in prod mode")
    @Test
    public void testCustomQueue()
    {
        login("admin", "admin", QueuesPage.class, testProject.getProjectKey());
        // Clicking the queue web item opens its product-relative URL ending in
        // "some.plugin.key__my-queue", which is the location of the my-custom-queue panel.
        connectPageOperations.findWebItem(getWebItemKey(connectRunner, "my-queue"), Optional.empty()).click();
        RemoteWebPanel myQueue = connectPageOperations.findWebPanel(getModuleKey(connectRunner, "my-custom-queue")).waitUntilContentLoaded();
        Poller.waitUntilTrue(Queries.forSupplier(new DefaultTimeouts(), myQueue::containsHelloWorld));
    }

    // Checks the header, subheader and footer panels that every portal page carries. Each must
    // show its route's custom message and pass the expected context values, where an empty string
    // means the parameter is expected to be present but empty.
    private void testCommonPortalPanels(String expectedServiceDeskId, String expectedRequestId, String expectedRequestTypeId)
    {
        final List<String> panelTypes = Arrays.asList("header", "subheader", "footer");
        for (final String panelType : panelTypes)
        {
            // For "footer" this gives the key "my-footer-panel" and the text "This is the footer",
            // which is the message the runner's /footer route returns.
            final String panelKey = String.format("my-%s-panel", panelType);
            final String panelContent = String.format("This is the %s", panelType);
            RemoteWebPanel remoteWebPanel = connectPageOperations.findWebPanel(getModuleKey(connectRunner, panelKey)).waitUntilContentLoaded();
            assertThat(remoteWebPanel.getCustomMessage(), equalTo(panelContent));
            assertThat(remoteWebPanel.getIFrameSourceUrl(), allOf(
                    hasQueryParameterWithValue("servicedesk_serviceDeskId", expectedServiceDeskId),
                    hasQueryParameterWithValue("servicedesk_requestId", expectedRequestId),
                    hasQueryParameterWithValue("servicedesk_requestTypeId", expectedRequestTypeId)));
        }
    }

    // Combines the running app's key with a module key to give the full key under which modules
    // are found on the page, such as "some.plugin.key" with "my-request-panel".
    private String getModuleKey(ConnectRunner runner, String module)
    {
        return ModuleKeyUtils.addonAndModuleKey(runner.getAddon().getKey(), module);
    }

    private String getWebItemKey(ConnectRunner runner, String module)
    {
        // On the page, web items carry the Connect plugin key and a colon in front of the full
        // module key, while web panels are looked up by the full module key alone.
        return "com.atlassian.plugins.atlassian-connect-plugin:" + getModuleKey(runner, module);
    }

    private static ConnectRunner setupConnectRunner()
    {
        // The app key "some.plugin.key" must stay in step with the report and queue URLs and panel
        // locations below, which contain it as literal text. The install lifecycle is paired with
        // a route for the installed callback, and authentication is set to none. The header,
        // subheader and footer routes return the fixed messages that testCommonPortalPanels
        // compares against.
        return (new ConnectRunner(product.getProductInstance().getBaseUrl(), "some.plugin.key"))
                .addInstallLifecycle()
                .setAuthenticationToNone()
                .addRoute("/installed-lifecycle", ConnectAppServlets.helloWorldServlet())
                .addRoute("/hello", ConnectAppServlets.helloWorldServlet())
                .addRoute("/header", ConnectAppServlets.customMessageServlet("This is the header"))
                .addRoute("/subheader", ConnectAppServlets.customMessageServlet("This is the subheader"))
                .addRoute("/footer", ConnectAppServlets.customMessageServlet("This is the footer"))
                .addModules("webSections", getWebSections())
                .addModules("webItems", getWebItems())
                .addModules("webPanels", getWebPanels());
    }

    // The two sections give the report and queue web items a location; their keys are used as the
    // items' locations.
    private static WebSectionModuleBean[] getWebSections()
    {
        return new WebSectionModuleBean[] {
                WebSectionModuleBean.newWebSectionBean()
                        .withKey("my-reports-section")
                        .withName(i18n("Connect Reports Section"))
                        .withLocation("servicedesk.agent.reports")
                        .build(),
                WebSectionModuleBean.newWebSectionBean()
                        .withKey("my-queues-section")
                        .withName(i18n("Connect Queues Section"))
                        .withLocation("servicedesk.agent.queues")
                        .build()
        };
    }

    // In each URL the braced placeholders are filled in by the product from page context and sent
    // as query parameters with underscore names, which the tests check with
    // hasQueryParameterWithValue. The report and queue items use product context, so their URLs
    // are relative to the product rather than to the app.
    private static WebItemModuleBean[] getWebItems()
    {
        return new WebItemModuleBean[] {
            WebItemModuleBean.newWebItemBean()
                .withKey("my-profile-action")
                .withName(i18n("Connect profile action web item"))
                .withLocation("servicedesk.portal.profile.actions")
                .withUrl("hello?servicedesk_serviceDeskId={servicedesk.serviceDeskId}&servicedesk_requestId={servicedesk.requestId}&servicedesk_requestTypeId={servicedesk.requestTypeId}")
                .build(),
            WebItemModuleBean.newWebItemBean()
                .withKey("my-request-action")
                .withName(i18n("Connect request action web item"))
                .withLocation("servicedesk.portal.request.actions")
                .withUrl("hello?servicedesk_serviceDeskId={servicedesk.serviceDeskId}&servicedesk_requestId={servicedesk.requestId}&servicedesk_requestTypeId={servicedesk.requestTypeId}")
                .build(),
            WebItemModuleBean.newWebItemBean()
                .withKey("my-user-menu-action")
                .withName(i18n("Connect profile action web item"))
                .withLocation("servicedesk.portal.user.menu.actions")
                .withUrl("hello?servicedesk_serviceDeskId={servicedesk.serviceDeskId}&servicedesk_requestId={servicedesk.requestId}&servicedesk_requestTypeId={servicedesk.requestTypeId}")
                .build(),
            WebItemModuleBean.newWebItemBean()
                .withKey("my-report")
                .withName(i18n("My Connect Report"))
                .withLocation("my-reports-section")
                .withContext(AddonUrlContext.product)
                .withUrl("/projects/{project.key}/reports/addon/some.plugin.key__my-report")
                .build(),
            WebItemModuleBean.newWebItemBean()
                .withKey("my-queue")
                .withName(i18n("My Connect Queue"))
                .withLocation("my-queues-section")
                .withContext(AddonUrlContext.product)
                .withUrl("/projects/{project.key}/queues/addon/some.plugin.key__my-queue")
                .build(),
        };
    }

    // The header, subheader and footer panels load the runner routes of the same name; the profile
    // and request panels load the hello route. All five carry the three context parameters. The
    // report and queue panels sit at locations named after the last path segment of the matching
    // web item URL and need no context.
    private static WebPanelModuleBean[] getWebPanels()
    {
            return new WebPanelModuleBean[] {
            WebPanelModuleBean.newWebPanelBean()
                .withKey("my-header-panel")
                .withName(i18n("Web Panel"))
                .withLocation("servicedesk.portal.header")
                .withUrl("header?servicedesk_serviceDeskId={servicedesk.serviceDeskId}&servicedesk_requestId={servicedesk.requestId}&servicedesk_requestTypeId={servicedesk.requestTypeId}")
                .build(),
            WebPanelModuleBean.newWebPanelBean()
                .withKey("my-subheader-panel")
                .withName(i18n("Web Panel"))
                .withLocation("servicedesk.portal.subheader")
                .withUrl("subheader?servicedesk_serviceDeskId={servicedesk.serviceDeskId}&servicedesk_requestId={servicedesk.requestId}&servicedesk_requestTypeId={servicedesk.requestTypeId}")
                .build(),
            WebPanelModuleBean.newWebPanelBean()
                .withKey("my-footer-panel")
                .withName(i18n("Web Panel"))
                .withLocation("servicedesk.portal.footer")
                .withUrl("footer?servicedesk_serviceDeskId={servicedesk.serviceDeskId}&servicedesk_requestId={servicedesk.requestId}&servicedesk_requestTypeId={servicedesk.requestTypeId}")
                .build(),
            WebPanelModuleBean.newWebPanelBean()
                .withKey("my-profile-panel")
                .withName(i18n("Web Panel"))
                .withLocation("servicedesk.portal.profile.panels")
                .withUrl("hello?servicedesk_serviceDeskId={servicedesk.serviceDeskId}&servicedesk_requestId={servicedesk.requestId}&servicedesk_requestTypeId={servicedesk.requestTypeId}")
                .build(),
            WebPanelModuleBean.newWebPanelBean()
                .withKey("my-request-panel")
                .withName(i18n("Web Panel"))
                .withLocation("servicedesk.portal.request.panels")
                .withUrl("hello?servicedesk_serviceDeskId={servicedesk.serviceDeskId}&servicedesk_requestId={servicedesk.requestId}&servicedesk_requestTypeId={servicedesk.requestTypeId}")
                .build(),
            WebPanelModuleBean.newWebPanelBean()
                .withKey("my-custom-report")
                .withName(i18n("Web Panel"))
                .withLocation("some.plugin.key__my-report")
                .withUrl("hello")
                .build(),
            WebPanelModuleBean.newWebPanelBean()
                    .withKey("my-custom-queue")
                    .withName(i18n("Web Panel"))
                    .withLocation("some.plugin.key__my-queue")
                    .withUrl("hello")
                    .build()
        };
    }

    // Only the display text is supplied; the second constructor argument is left null for every
    // module name.
    private static I18nProperty i18n(String name)
    {
        return new I18nProperty(name, null);
    }

    // Builds base test data for the given key with only the admin user, sends it through the setup
    // backdoor without first clearing existing data, and returns the project for that key from the
    // response.
    private static ProjectResponse createTestProject(String projectKey)
    {
        List<UserWithRoles> users = newArrayList(UserWithRoles.adminUser());
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestDataWithoutCleaningUp(testSetup);

        return setupData.project(projectKey);
    }

    private static Map createTestRequest(ProjectResponse project, RequestTypeResponse requestType, String summary, String description, String reporterUsername)
    {
        // Both clients are switched to admin before use, so request creation and lookup run with
        // admin rights.
        PortalRequestBackdoorClient portalRequestBackdoorClient = backdoor.portalRequestBackdoorClient();
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        portalRequestBackdoorClient.rest().asAdmin();
        customerRequestClient.asAdmin();
        // The request is created for the given reporter in the project's portal with the given
        // request type. The call returns the new request's key, and the field map repeats the
        // project id and reporter.
        String testRequestKey = portalRequestBackdoorClient.createRequestJava(reporterUsername, project.getPortalId(), requestType.getId(), ImmutableMap.of(
                PROJECT_ID, project.getProjectId().toString(),
                REPORTER, reporterUsername,
                SUMMARY, summary,
                DESCRIPTION, description
        ));
        // Reads the full request back by key so the tests can take its issue id and request type
        // id, which the create call does not return.
        return customerRequestClient.getRequest(testRequestKey);
    }

    // Builds a matcher for URL strings that passes when any query parameter has exactly the given
    // name and value; the description is shown when an assertion fails.
    private static Matcher<String> hasQueryParameterWithValue(final String name, final String value)
    {
        return new CustomTypeSafeMatcher<String>(String.format("Has query parameter with name '%s' and value '%s'", name, value))
        {
            @Override
            protected boolean matchesSafely(String url)
            {
                try
                {
                    // Parses only the URI's query part, decoding it as UTF-8; a relative URL such
                    // as "hello?a=1" also parses.
                    List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");
                    for (NameValuePair param : params)
                    {
                        // Name and value must both match exactly, so if a name repeats, one match
                        // is enough. Checking the expected value "" against
                        // "servicedesk_requestId=" passes, while "servicedesk_requestId=5" does
                        // not.
                        if (param.getName().equals(name) && param.getValue().equals(value))
                        {
                            return true;
                        }
                    }
                    return false;
                }
                catch (URISyntaxException e)
                {
                    // A string that is not a valid URI fails the match instead of throwing out of
                    // the assertion.
                    return false;
                }
            }
        };
    }
}

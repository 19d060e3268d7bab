/*
 * Acceptance tests that check a Connect app's actions appear on service desk portal pages for an
 * agent. Before the class, the app is installed from its descriptor URL through a REST client
 * acting as admin, and after the class it is uninstalled by plugin key. Per-test fixtures create
 * an agent user and a service desk project with that user in the agent role. Each test logs in as
 * the agent and looks for a link with the expected id, label and target among the page's actions.
 */
package it.com.tormevex.servicedesk.acceptance;

import com.atlassian.connect.acceptance.test.TestUser;
import com.atlassian.connect.acceptance.test.connect.AtlassianConnectRestClient;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.portal.ProfilePage;
import com.atlassian.servicedesk.portal.RequestDetailsPage;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.fugue.Option.some;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.request.RequestType.GET_IT_HELP;
import static com.atlassian.util.concurrent.CopyOnWriteMap.newHashMap;
import static it.com.tormevex.servicedesk.webdriver.connect.matchers.PageElementMatchers.isLink;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;

/**
 * Service Desk Connect Service Level Acceptance Tests that uses Connect Acceptance Library.
 *
 * It installs atlassian-connect.json app that adds following modules:
 *  - Profile action
 *  - Conditional request action that displays for customers and agents when it's a
 *    customers own request
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class ServiceDeskConnectSLAT extends BaseServiceDeskWebDriverTest
{

    private static final String CONNECT_DESCRIPTOR_URL = "https://descriptors.example/servicedesk-connect-acceptance/connect.json";
    /**
     * Uninstall uses this key rather than the descriptor URL, and every expected action id is
     * built from it.
     */
    private static final String PLUGIN_KEY = "com.atlassian.connect.jira.servicedesk.acceptance.test";

    private static AtlassianConnectRestClient connectRestClient;

    @Fixture
    private UserFixture agentFixture = UserFixture.createUser().build();
    /**
     * Field initializers run in textual order, so agentFixture must stay above this line and above
     * projectFixture, which also reads it.
     */
    private UserResponse agent = agentFixture.get();

    @Fixture
    private SDProjectFixture projectFixture = SDProjectFixture.createProject(agentFixture)
            .withUser(agentFixture, AGENT)
            .build();
    private ProjectResponse project = projectFixture.get();

    /**
     * Math.toIntExact throws ArithmeticException if the service desk id does not fit in an int;
     * this id, not the project's own id, is passed when opening the request page.
     */
    private Integer projectId = Math.toIntExact(project.getServiceDeskId());

    @BeforeClass
    public static void setUpClass() throws Exception
    {
        initConnectRestClient();
        // The client must exist before the install call, so these two steps cannot swap.
        installPlugin();
    }

    private static void initConnectRestClient()
    {
        final TestUser admin = new TestUser("admin");
        connectRestClient = new AtlassianConnectRestClient(product.getProductInstance().getBaseUrl(), admin);
    }

    private static void installPlugin() throws Exception
    {
        connectRestClient.install(CONNECT_DESCRIPTOR_URL);
    }

    @AfterClass
    public static void cleanUp() throws Exception
    {
        uninstallPlugin();
    }

    private static void uninstallPlugin() throws Exception
    {
        connectRestClient.uninstall(PLUGIN_KEY);
    }

    @Test
    public void shouldProfileActionBeVisibleForAgent()
    {
        // quickLogin signs in as the agent and opens the profile page directly.
        ProfilePage profilePage = product.quickLogin(agent.getUsername(), agent.getPassword(), ProfilePage.class);

        assertThat(profilePage.getProfileActions(), hasItem(isLink(
                equalTo(getActionId("my-profile-action")),
                equalTo("Connect SD SLAT Profile Action"),
                equalTo("http://www.vendor.example/"))));
    }

    @Test
    public void shouldAgentAndCustomerConditionalActionBeVisibleForAgentWhoCreatedRequest()
    {
        // given request created by agent
        String issueKey = agentCreatesIssue();

        // when agent enters request page
        RequestDetailsPage requestDetailsPage = product.quickLogin(agent.getUsername(), agent.getPassword(), RequestDetailsPage.class, projectId.toString(), issueKey);

        // then : conditional agent and customer request action is visible
        assertThat(requestDetailsPage.getRequestActions(), hasItem(isLink(
                equalTo(getActionId("conditional-agent-and-customer-request-action")),
                equalTo("Connect SD SLAT Conditional Request Action"),
                equalTo("http://www.vendor.example/"))));
    }

    /**
     * Creating the request through a client acting as the agent makes the agent its creator, which
     * the conditional action's own-request condition depends on.
     */
    private String agentCreatesIssue()
    {
        CustomerRequestClient requestClient = requestClientAsAgent();
        Map request = requestClient.createRequest(projectId, requestTypeId(), "Summary", some("Description"), newHashMap());
        // The issue key is read from the created request's response map and then used to open its
        // details page.
        return request.get("issueKey").toString();
    }

    private CustomerRequestClient requestClientAsAgent()
    {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        // Switches the backdoor client to the agent's credentials, so the calls made on it
        // afterwards run as the agent.
        customerRequestClient.as(agent.getUsername(), some(agent.getPassword()));
        return customerRequestClient;
    }

    private int requestTypeId()
    {
        // Looks up the project's request type by its display name, then narrows the id with
        // toIntExact, which throws if it does not fit in an int.
        return Math.toIntExact(project.requestType(GET_IT_HELP.getName()).getId());
    }

    private String getActionId(String key)
    {
        // For key "my-profile-action" this yields the Connect plugin prefix, a colon, PLUGIN_KEY,
        // two underscores and the key, which is the id the assertions expect on the rendered link.
        return "com.atlassian.plugins.atlassian-connect-plugin:" + PLUGIN_KEY + "__" + key;
    }

}

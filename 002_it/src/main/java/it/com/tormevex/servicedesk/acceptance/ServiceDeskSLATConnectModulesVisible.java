/*
 * Acceptance test that installs a Connect add-on from a descriptor, using a REST client signed in
 * as a newly created administrator, and creates a service desk project. It then checks that the
 * add-on's profile action shows up as a link on the customer profile page. The class-level setup
 * and teardown share the static restClient, so uninstalling depends on the install having run
 * first. PLUGIN_KEY must match the key declared in the installed descriptor.
 */
package it.com.tormevex.servicedesk.acceptance;

import com.atlassian.connect.acceptance.test.TestUser;
import com.atlassian.connect.acceptance.test.connect.AtlassianConnectRestClient;
import com.atlassian.jira.pageobjects.BaseJiraWebTest;
import com.atlassian.jira.pageobjects.config.LoginAs;
import com.atlassian.servicedesk.portal.ProfilePage;
import com.atlassian.test.categories.OnDemandAcceptanceTest;

import it.com.tormevex.servicedesk.webdriver.connect.matchers.PageElementMatchers;

import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(OnDemandAcceptanceTest.class)
public class ServiceDeskSLATConnectModulesVisible extends BaseJiraWebTest {
    private static final String CONNECT_DESCRIPTOR_URL = "https://descriptors.example/servicedesk-connect-acceptance/atlassian-connect.json";
    /**
     * Passed to uninstall and used as the middle part of every web item id that getProfileActionId
     * builds.
     */
    private static final String PLUGIN_KEY = "com.atlassian.connect.jira.servicedesk.acceptance.test";

    private static AtlassianConnectRestClient restClient;

    @BeforeClass
    public static void installAndCreateProject() throws Exception {
        final TestUser admin = createAdmin();
        restClient = new AtlassianConnectRestClient(jira.getProductInstance().getBaseUrl(), admin);
        restClient.install(CONNECT_DESCRIPTOR_URL);

        // The project key "SD" here must match the key that the teardown deletes.
        backdoor.project().addProject("ServiceDesk", "SD", "admin", "service_desk");
    }

    @AfterClass
    public static void uninstall() throws Exception {
        restClient.uninstall(PLUGIN_KEY);

        backdoor.project().deleteProject("SD");
    }

    @LoginAs(admin = true, targetPage = ProfilePage.class)
    @Test
    public void testProfileWebItemVisible() {
        ProfilePage profilePage = jira.getPageBinder().bind(ProfilePage.class);
        // hasItem passes when at least one profile action is a link with this id, text and target,
        // so other actions on the page do not affect the result.
        MatcherAssert.assertThat(profilePage.getProfileActions(), CoreMatchers.hasItem(PageElementMatchers.isLink(CoreMatchers.equalTo(getProfileActionId("my-profile-action")), CoreMatchers.equalTo("Connect SD SLAT Profile Action"), CoreMatchers.equalTo("http://www.vendor.example/"))));
    }

    private static String getProfileActionId(String key) {
        // For example, key "my-profile-action" gives
        // "com.atlassian.plugins.atlassian-connect-plugin:com.atlassian.connect.jira.servicedesk.acceptance.test__my-profile-action".
        return "com.atlassian.plugins.atlassian-connect-plugin:" + PLUGIN_KEY + "__" + key;
    }

    private static TestUser createAdmin() {
        // The random 20-character lowercase suffix keeps names from clashing when the class runs
        // again on the same instance.
        final String username = "admin-" + RandomStringUtils.randomAlphanumeric(20).toLowerCase();
        backdoor.usersAndGroups().addUser(username);
        final List<String> adminGroups = backdoor.permissions().getGlobalPermissionGroups(0);
        // Uses "jira-administrators" if it is among the groups returned for global permission id
        // 0, and otherwise falls back to "administrators".
        final String adminGroup = adminGroups.contains("jira-administrators") ? "jira-administrators" : "administrators";
        backdoor.usersAndGroups().addUserToGroup(username, adminGroup);
        return new TestUser(username);
    }
}

/*
 * Checks that a project created as a plain Jira project has no default notification rules until
 * its type is changed to service_desk, and that the full default set exists afterwards. The class
 * rule enables the customer organisation feature flag for the class. The notifications backdoor
 * client logs in as the fixture admin, lists the rules by project id, changes the project type and
 * then lists them again.
 */
package it.com.tormevex.servicedesk.rest.notifications;

import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.NotificationDefaultRuleListResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.JiraCoreProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class NotificationDefaultRuleOnProjectTypeChangeTest extends BaseServiceDeskIntegrationTest {

    @ClassRule
    public static TestRule testRule = new ServiceDeskFeatureFlagRule(backdoor, Arrays.asList(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS().featureKey()));

    /**
     * The admin user is also added to the jira-users group.
     */
    @Fixture
    private UserFixture admin = UserFixture.createUser().groups("jira-users").build();

    /**
     * A core project fixture; get() on it yields the project id used in the backdoor calls.
     */
    @Fixture
    private JiraCoreProjectFixture project = JiraCoreProjectFixture.createProject(admin).withUser(admin, ADMIN).build();

    @Test
    public void testProjectCreation__has_default_notification_rules_on_type_change() throws Exception {
        Long projectId = project.get();
        backdoor.sdBackdoorClient().asAdmin();
        backdoor.notificationsBackdoorClient().as(admin.get().getUsername(), Option.some(admin.get().getPassword()));

        Either<ClientResponse, NotificationDefaultRuleListResponse> result = backdoor.notificationsBackdoorClient().getDefaultRules(projectId);

        // Zero rules before the change shows that the defaults come from the type change and not
        // from creating the project.
        assertThat(result.right().get().getDefaultRules().size(), is(0));

        // The type is changed through the project backdoor, using the project type key
        // "service_desk".
        backdoor.project().updateProjectType(projectId, new ProjectTypeKey("service_desk"));

        // The same id is queried again with the client that is still logged in as the admin.
        result = backdoor.notificationsBackdoorClient().getDefaultRules(projectId);

        NotificationDefaultRuleTestHelper.assertDefaultRules(result.right().get().getDefaultRules());
    }
}

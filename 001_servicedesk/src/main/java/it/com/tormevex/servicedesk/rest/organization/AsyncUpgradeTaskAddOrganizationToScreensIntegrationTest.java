/*
 * Checks that an async upgrade task adds the Organizations custom field to the screens of an
 * existing service desk project. The stateless runner builds fixtures: an admin in the
 * administrators group and a project where that admin is both admin and agent. The site feature
 * flag is disabled once for the class and reset after each test. The test first asserts that the
 * project's screens lack the field, then enables the flag, runs the upgrade task by class name as
 * the fixture admin, and asserts that the field is now present.
 */
package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ScreenResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@Category(CanAffectOtherTests.class)
@RunWith(ServiceDeskStatelessTestRunner.class)
public class AsyncUpgradeTaskAddOrganizationToScreensIntegrationTest extends BaseServiceDeskIntegrationTest {
    /**
     * The check matches this exact display name against the field names listed on each screen.
     */
    private static final String ORGANIZATIONS_CUSTOM_FIELD_NAME = "Organizations";

    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(
            new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Fixture
    private UserFixture admin = UserFixture
            .createUser()
            .groups("jira-administrators")
            .build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @BeforeClass
    //The flag starts disabled so that the test can enable it before running the async upgrade task
    public static void disableFeatureFlag() {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS());
    }

    @After
    public void tearDown() {
        // Resetting the site flag after each test keeps the value this test set from leaking into
        // others, which the CanAffectOtherTests category marks as a risk.
        backdoor.darkFeatures().resetForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS());
    }

    @Test
    public void organization_custom_field_added_after_async_upgrade_task() {
        // The project response is read once and reused after the upgrade; only its screen ids are
        // taken from it, and each check fetches the screens' current fields again.
        ProjectResponse project = testProject.get();

        // Check if field exists initially
        Assert.assertThat("Existing project doesn't have organization field yet",
                checkIfAProjectHasCustomField(project, ORGANIZATIONS_CUSTOM_FIELD_NAME),
                Matchers.is(false));

        // Enable the flag for the async upgrade task
        backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS());

        // The async upgrade task client acts as the fixture admin's username before it is asked to
        // run a task.
        backdoor.asyncUpgradeTaskClient().as(admin.get().getUsername());
        // The task is chosen by its class name string, which must match the server-side task
        // exactly as spelled here.
        backdoor.asyncUpgradeTaskClient()
                .runIndependentUpgradeTaskByClassName("AsyncUpgradeTaskAddOrganisationFieldToScreens");

        // Check to see if the field has been added to the screen
        Assert.assertThat("After the upgrade task, the project should already have the organization field",
                checkIfAProjectHasCustomField(project, ORGANIZATIONS_CUSTOM_FIELD_NAME),
                Matchers.is(true));
    }

    /**
     * Screen ids are converted to strings for the lookup, and field names must match exactly; the
     * loop returns true on the first screen that holds the field and false when none do, including
     * when the project has no screens.
     */
    private boolean checkIfAProjectHasCustomField(ProjectResponse project, String customFieldName) {
        List<ScreenResponse> screens = project.getScreenResponses();
        for (ScreenResponse screen : screens) {
            List<String> fields = backdoor
                    .screensControl()
                    .getScreen(String.valueOf(screen.getId()))
                    .getFields();
            if (fields.contains(customFieldName)) {
                return true;
            }
        }
        return false;
    }
}

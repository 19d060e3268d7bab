/*
 * Integration tests for the REST endpoints that list, activate and deactivate customer-portal
 * transition settings, which are stored as meta attributes on workflow transitions. Before each
 * test, setUp switches the site dark feature on, builds the workflow name from the fixture
 * project's key and creates a draft of that workflow; tearDown resets the flag afterwards. A test
 * seeds transition properties through the workflow backdoor and calls the endpoint through the
 * client as a Jira admin, a project admin or an anonymous user. It then checks the HTTP status
 * and, for writes, reads the properties back. Each call returns an Either of the raw response and
 * a parsed body.
 */
package it.com.tormevex.servicedesk.rest.requesttransitions;

import com.atlassian.jira.functest.framework.backdoor.WorkflowsControlExt;
import com.atlassian.jira.testkit.client.PermissionSchemesControl;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.client.requesttransitions.WorkflowTransitionConfigurationClient;
import it.com.tormevex.servicedesk.client.requesttransitions.models.WorkflowActionConfigurationResponse;
import it.com.tormevex.servicedesk.client.requesttransitions.models.WorkflowCustomerTransitionConfigurationResponse;
import it.com.tormevex.servicedesk.client.requesttransitions.models.WorkflowCustomerTransitionRequest;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.jira.permission.ProjectPermissions.ADMINISTER_PROJECTS;
import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.JIRA_ADMIN;
import static com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture.createProject;
import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static io.atlassian.fugue.Option.some;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.anything;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.core.Is.is;

/**
 * Each public test pairs one endpoint with one caller. The admin variants share the private
 * helpers below, so both roles run the same seed, call, assert and cleanup steps.
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomerPortalTransitionConfigurationResourceTest extends BaseServiceDeskIntegrationTest {

    @Fixture
    private final UserFixture jiraAdminFixture = createUser().build();
    @Fixture
    private final UserFixture projectAdminFixture = createUser().build();

    /**
     * The Jira admin user creates the project. The project admin user gets both the ADMIN and
     * AGENT roles, so the project-admin tests also run with agent access.
     */
    @Fixture
    private final SDProjectFixture projectFixture = createProject(jiraAdminFixture)
            .withUser(jiraAdminFixture, JIRA_ADMIN)
            .withUser(projectAdminFixture, ADMIN, AGENT)
            .build();

    /**
     * Static, but reassigned in every setUp, so it always holds the name for the current
     * instance's project; the helpers read it instead of taking a parameter.
     */
    private static String workflowName;
    private static final String META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE = "servicedesk.customer.transition.active";
    private static final String META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION = "servicedesk.customer.transition.resolution";
    /**
     * Transition ids on the generated workflow. They are passed to the backdoor and the client,
     * and compared against the ids in responses.
     */
    private static final int WAITING_FOR_CUSTOMER_TO_RESOLVED = 761;
    private static final int WAITING_FOR_CUSTOMER_TO_SUPPORT = 781;

    /**
     * Each test sets the caller on this client with as or asAnonymous before its first request.
     */
    private final WorkflowTransitionConfigurationClient workflowTransitionConfigurationClient= backdoor.workflowTransitionConfigurationClient();
    private final PermissionSchemesControl permissionSchemesControl = backdoor.permissionSchemes();
    private final WorkflowsControlExt workflowsControlExt = backdoor.workflow();

    /**
     * Field initializers run in declaration order, so these reads rely on the fixture fields above
     * already being assigned.
     */
    private final ProjectResponse project = projectFixture.get();
    private final UserResponse jiraAdmin = jiraAdminFixture.get();
    private final UserResponse projectAdmin = projectAdminFixture.get();

    @Before
    public void setUp() {
        // The flag must be on before any request; feature_flag turns it off again inside the test
        // to check the refusal.
        enableFeatureFlag();
        workflowName = "JIRA Service Desk IT Support Workflow generated for Project " + project.getProjectKey();
        // Every property write below targets this workflow and passes true as its second argument.
        workflowsControlExt.createDraftOfWorkflow(workflowName);
    }

    @After
    public void tearDown() {
        // Resets the flag rather than disabling it, and runs after every test, including
        // feature_flag, which turned the flag off itself.
        resetFeatureFlag();
    }

    @Test
    public void feature_flag() {
        disableFeatureFlag();

        workflowTransitionConfigurationClient.as(jiraAdmin.getUsername(), some(jiraAdmin.getPassword()));

        final Either<ClientResponse, WorkflowCustomerTransitionConfigurationResponse> clientResponseStringEither =
                workflowTransitionConfigurationClient.getConfigurations(workflowName);

        // With the flag off the call is expected to fail, so the response is taken from the left
        // side; get() on an empty side would throw.
        final ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertThat("Feature flag is off status", clientResponse.getStatus(), is(403));
        // The body is compared as an exact string, so any change in key order, spacing or message
        // text fails this test.
        assertThat("Feature flag is off JSON response", clientResponse.getEntity(String.class),
                is("{\"errors\":[{\"errorMessage\":\"This feature is not enabled\"}],\"reasonKey\":\"sd.error.servicedesk.feature.not.enabled\",\"reasonCode\":\"403\"}"));
    }

    @Test
    public void getConfigurations_with_configurations_as_JIRA_admin() {
        getConfigurations(jiraAdmin);
    }

    @Test
    public void getConfigurations_with_configurations_as_project_admin() {
        getConfigurations(projectAdmin);
    }

    @Test
    public void activateConfiguration_as_JIRA_admin() {
        activateConfiguration(jiraAdmin);
    }

    @Test
    public void activateConfiguration_as_project_admin() {
        activateConfiguration(projectAdmin);
    }

    @Test
    public void deactivateConfiguration_as_JIRA_admin() {
        deactivateConfiguration(jiraAdmin);
    }

    @Test
    public void deactivateConfiguration_as_project_admin() {
        deactivateConfiguration(projectAdmin);
    }

    @Test
    public void getConfigurations_as_anonymous_with_project_admin_permission() {
        // Seeds the same two properties as the admin getConfigurations helper, so only the caller
        // differs from the admin tests.
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "true");
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_SUPPORT, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "false");
        // Grants ADMINISTER_PROJECTS to everyone in the project's permission scheme, so the
        // refusal below does not come from a missing grant alone.
        permissionSchemesControl.addEveryonePermission(project.getPermissionSchemeId(), ADMINISTER_PROJECTS);

        workflowTransitionConfigurationClient.asAnonymous();
        final Either<ClientResponse, WorkflowCustomerTransitionConfigurationResponse> clientResponseStringEither =
                workflowTransitionConfigurationClient.getConfigurations(workflowName);

        // isLeft(anything()) only checks which side of the Either is filled; the status check
        // follows.
        assertThat("Anonymous users shouldn't be able to get workflow configurations", clientResponseStringEither, EitherMatchers.isLeft(anything()));
        assertThat("Anonymous should get a 403 forbidden when trying to access configurations",
                clientResponseStringEither.left().get().getStatus(), is(403));
    }

    @Test
    public void activateConfiguration_as_anonymous_with_project_admin_permission() {
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "false");
        // Seeds the transition as inactive with an empty resolution, matching the admin activate
        // helper, so only the anonymous caller differs.
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION, "");
        permissionSchemesControl.addEveryonePermission(project.getPermissionSchemeId(), ADMINISTER_PROJECTS);

        workflowTransitionConfigurationClient.asAnonymous();
        final Either<ClientResponse, String> clientResponseStringEither =
                workflowTransitionConfigurationClient.activateConfiguration(workflowName, WAITING_FOR_CUSTOMER_TO_RESOLVED,
                        new WorkflowCustomerTransitionRequest("1"));

        assertThat("Anonymous users shouldn't be able to get activate workflow configuration", clientResponseStringEither,
                EitherMatchers.isLeft(anything()));
        assertThat("Anonymous should get a 403 forbidden when trying to activate a configuration",
                clientResponseStringEither.left().get().getStatus(), is(403));
    }

    @Test
    public void deactivateConfiguration_as_anonymous_with_project_admin_permission() {
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "true");
        // Same everyone-grant as the other anonymous tests, applied after the transition is seeded
        // as active.
        permissionSchemesControl.addEveryonePermission(project.getPermissionSchemeId(), ADMINISTER_PROJECTS);

        workflowTransitionConfigurationClient.asAnonymous();
        final Either<ClientResponse, String> clientResponseStringEither =
                workflowTransitionConfigurationClient.deactivateConfiguration(workflowName, WAITING_FOR_CUSTOMER_TO_RESOLVED);

        assertThat("Anonymous users shouldn't be able to get workflow configurations", clientResponseStringEither, EitherMatchers.isLeft(anything()));
        assertThat("Anonymous should get a 403 forbidden when trying to access configurations",
                clientResponseStringEither.left().get().getStatus(), is(403));
    }

    /**
     * Seeds 761 as active and 781 as inactive, then expects both back as configurations, in that
     * order, whatever their active value.
     */
    private void getConfigurations(final UserResponse user) {
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "true");
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_SUPPORT, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "false");

        workflowTransitionConfigurationClient.as(user.getUsername(), some(user.getPassword()));
        final Either<ClientResponse, WorkflowCustomerTransitionConfigurationResponse> clientResponseWorkflowCustomerTransitionConfigurationResponseEither =
                workflowTransitionConfigurationClient.getConfigurations(workflowName);
        // right() holds the parsed body on success; get() throws if the call came back on the
        // left, which fails the test before any assertion runs.
        final WorkflowCustomerTransitionConfigurationResponse configs = clientResponseWorkflowCustomerTransitionConfigurationResponseEither.right().get();

        // Exactly two entries are expected; the index reads below rely on this size and on the
        // order 761 then 781.
        assertThat("number of configurations", configs.getConfigurations(), hasSize(2));

        assertThat(configs.isWorkflowAssociatedWithSd(), is(true));
        assertThat(configs.isWorkflowAssociatedWithOther(), is(false));

        final WorkflowActionConfigurationResponse config1= configs.getConfigurations().get(0);
        assertThat(config1.getWorkflowName(), is(workflowName));
        // Transition ids arrive as strings; parseInt throws on a non-numeric id instead of failing
        // an assertion.
        assertThat(Integer.parseInt(config1.getTransitionId()), is(WAITING_FOR_CUSTOMER_TO_RESOLVED));

        final WorkflowActionConfigurationResponse config2= configs.getConfigurations().get(1);
        assertThat(config2.getWorkflowName(), is(workflowName));
        assertThat(Integer.parseInt(config2.getTransitionId()), is(WAITING_FOR_CUSTOMER_TO_SUPPORT));

        // Writes "reset" to both properties after the assertions; if an assertion fails first,
        // these lines are skipped.
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_SUPPORT, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "reset");
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "reset");
    }

    /**
     * Starts the transition as inactive with an empty resolution, so the later reads show that the
     * endpoint wrote both values: active becomes true and resolution becomes "1", the value passed
     * in the request.
     */
    private void activateConfiguration(final UserResponse user) {
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "false");
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION, "");

        workflowTransitionConfigurationClient.as(user.getUsername(), some(user.getPassword()));
        final Either<ClientResponse, String> clientResponseStringEither =
                workflowTransitionConfigurationClient.activateConfiguration(workflowName, WAITING_FOR_CUSTOMER_TO_RESOLVED, new WorkflowCustomerTransitionRequest("1"));

        // A successful activation is read from the left side and checked for 204, so this client
        // returns the no-content response as a Left.
        final ClientResponse clientResponse = clientResponseStringEither.left().get();
        assertThat("Configuration activated", clientResponse.getStatus(), is(204));

        // Raw Map of the transition's properties; get returns null for a missing key, and the
        // toString call on it then throws.
        final Map metaAttributes = workflowsControlExt.getProperties(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED);
        // Boolean.parseBoolean returns false for any value other than "true" (ignoring case), so
        // only a stored "true" passes here.
        assertThat(Boolean.parseBoolean(metaAttributes.get(META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE).toString()), is(true));
        assertThat(metaAttributes.get(META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION).toString(), is("1"));

        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "reset");
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION, "reset");
    }

    /**
     * Starts from an active value of "true" and expects the endpoint to store something that
     * parses as false; only the active property is touched.
     */
    private void deactivateConfiguration(final UserResponse user) {
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "true");

        workflowTransitionConfigurationClient.as(user.getUsername(), some(user.getPassword()));
        final Either<ClientResponse, String> clientResponseStringEither =
                workflowTransitionConfigurationClient.deactivateConfiguration(workflowName, WAITING_FOR_CUSTOMER_TO_RESOLVED);

        // As with activation, the 204 response is taken from the left side.
        final ClientResponse clientResponse = clientResponseStringEither.left().get();

        assertThat("Configuration deactivated", clientResponse.getStatus(), is(204));

        final Map metaAttributes = workflowsControlExt.getProperties(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED);
        assertThat(Boolean.parseBoolean(metaAttributes.get(META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE).toString()), is(false));

        // Writes "reset" only to the active property, the one this helper seeded; a failed
        // assertion above skips it.
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "reset");
    }

    private void enableFeatureFlag() {
        // Turns the customer portal transitions config flag on for the whole site, not just the
        // fixture project.
        backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_PORTAL_TRANSITIONS_CONFIG());
    }

    private void resetFeatureFlag() {
        backdoor.darkFeatures().resetForSite(SDIntegrationTestFeatureFlags.CUSTOMER_PORTAL_TRANSITIONS_CONFIG());
    }

    private void disableFeatureFlag() {
        // Called only by feature_flag; the reset in tearDown runs after it.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_PORTAL_TRANSITIONS_CONFIG());
    }
}

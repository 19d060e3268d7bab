/*
 * Integration tests for a REST resource that reads, activates and deactivates customer portal
 * settings stored as properties on workflow transitions, with the resource gated by a feature
 * flag. The class rule restores an empty data set. setUpClass then creates a project, derives the
 * name of the workflow generated for it, and creates a draft of that workflow. The property tests
 * seed transition properties through the workflow backdoor, call the resource as the admin user,
 * check the HTTP result and the stored properties, and write "reset" back to every property they
 * touched. The flag is force-enabled before each test and returned to its default state after it.
 */
package it.com.tormevex.servicedesk.rest.requesttransitions;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.functest.framework.backdoor.WorkflowsControlExt;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.requesttransitions.WorkflowTransitionConfigurationClient;
import it.com.tormevex.servicedesk.client.requesttransitions.models.WorkflowActionConfigurationResponse;
import it.com.tormevex.servicedesk.client.requesttransitions.models.WorkflowCustomerTransitionConfigurationResponse;
import it.com.tormevex.servicedesk.client.requesttransitions.models.WorkflowCustomerTransitionRequest;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

public class CustomerPortalTransitionConfigurationResourceTest extends BaseServiceDeskIntegrationTest {

    /**
     * Property key that marks a transition as active for customers; the resource reads it and
     * writes it on activate and deactivate.
     */
    private static final String META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE = "servicedesk.customer.transition.active";
    /**
     * Property key holding the resolution chosen on activation; test_activateConfiguration expects
     * the request's "1" to land here.
     */
    private static final String META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION = "servicedesk.customer.transition.resolution";

    /**
     * Only ADMIN_USER makes REST calls; the other three users are only added to the project in
     * setUpProject.
     */
    private static final UserWithRoles ADMIN_USER = UserWithRoles.jiraAdminUser();
    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private static final UserWithRoles CUSTOMER_USER2 = UserWithRoles.customerUser();
    private static final UserWithRoles AGENT_USER = UserWithRoles.agentUser();

    /**
     * These four statics are filled once in setUpClass and shared by every test, so each test must
     * undo the property changes it makes.
     */
    private static ProjectResponse project;
    private static String workflowName;
    private static WorkflowTransitionConfigurationClient workflowTransitionConfigurationClient;
    private static WorkflowsControlExt workflowsControlExt;

    // ids of transitions for the generated workflow
    final private static int WAITING_FOR_CUSTOMER_TO_RESOLVED = 761;
    /**
     * test_getConfigurations_with_configurations expects the configurations in this order, 761
     * first and 781 second.
     */
    final private static int WAITING_FOR_CUSTOMER_TO_SUPPORT = 781;

    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @BeforeClass
    public static void setUpClass() {
        workflowTransitionConfigurationClient = backdoor.workflowTransitionConfigurationClient();
        workflowsControlExt = backdoor.workflow();
        // Must run before the workflow name is built, because the name embeds the generated
        // project's name.
        setUpProject();
        workflowName = "JIRA Service Desk IT Support Workflow generated for Project "
            + project.getProjectName();
        workflowsControlExt.createDraftOfWorkflow(workflowName);
    }

    @Before
    public void setUp() {
        // Force-enabling here lets each test start from a known flag state, whatever the instance
        // default is.
        this.enableFeatureFlag();
    }

    @After
    public void tearDown() {
        // Resetting rather than disabling hands the flag back to its default, so later test
        // classes are not affected.
        this.resetFeatureFlag();
    }

    @Test
    public void test_feature_flag() {

        // Overrides the enable done in setUp; tearDown still resets the flag afterwards.
        this.disableFeatureFlag();
        workflowTransitionConfigurationClient.as(ADMIN_USER.getUsername(), Option.some(ADMIN_USER.getPassword()));
        Either<ClientResponse, WorkflowCustomerTransitionConfigurationResponse> clientResponseStringEither = workflowTransitionConfigurationClient.getConfigurations(workflowName);
        // A rejected call yields no parsed body, so the raw 403 response is taken from the left
        // side of the Either.
        ClientResponse clientResponse = clientResponseStringEither.left().get();
        Assert.assertEquals("Feature flag is off status", 403, clientResponse.getStatus());
        Assert.assertEquals("Feature flag is off JSON response",
            "{\"errors\":[{\"errorMessage\":\"This feature is not enabled\"}],\"reasonKey\":\"sd.error.servicedesk.feature.not.enabled\",\"reasonCode\":\"403\"}",
            clientResponse.getEntity(String.class));
    }

    @Test
    public void test_getConfigurations_with_configurations() {
        // One transition is marked active and the other inactive, yet the test expects both back,
        // so configurations that carry the property are listed whatever its value.
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "true");
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_SUPPORT, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "false");
        workflowTransitionConfigurationClient.as(ADMIN_USER.getUsername(), Option.some(ADMIN_USER.getPassword()));
        Either<ClientResponse, WorkflowCustomerTransitionConfigurationResponse> clientResponseWorkflowCustomerTransitionConfigurationResponseEither = workflowTransitionConfigurationClient.getConfigurations(workflowName);
        // A successful read parses the body, so the right side holds the configuration list.
        WorkflowCustomerTransitionConfigurationResponse configs = clientResponseWorkflowCustomerTransitionConfigurationResponseEither.right().get();
        Assert.assertEquals("number of configurations", 2, configs.getConfigurations().size());
        Assert.assertTrue(configs.isWorkflowAssociatedWithSd());
        Assert.assertFalse(configs.isWorkflowAssociatedWithOther());
        WorkflowActionConfigurationResponse config1 = configs.getConfigurations().get(0);
        Assert.assertEquals(workflowName, config1.getWorkflowName());
        Assert.assertEquals(WAITING_FOR_CUSTOMER_TO_RESOLVED, Integer.parseInt(config1.getTransitionId()));

        WorkflowActionConfigurationResponse config2 = configs.getConfigurations().get(1);
        Assert.assertEquals(workflowName, config2.getWorkflowName());
        Assert.assertEquals(WAITING_FOR_CUSTOMER_TO_SUPPORT, Integer.parseInt(config2.getTransitionId()));

        // Both properties are set back to "reset" so the shared draft does not carry this test's
        // values into the other tests.
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_SUPPORT, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "reset");
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "reset");
    }

    @Test
    public void test_activateConfiguration() {
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "false");
        // Clearing the resolution first means the "1" asserted below can only have come from the
        // activate call.
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION, "");
        workflowTransitionConfigurationClient.as(ADMIN_USER.getUsername(), Option.some(ADMIN_USER.getPassword()));
        // The request carries "1" as the resolution; a 204 reply has no body, so the response
        // again arrives on the left side.
        Either<ClientResponse, String> clientResponseStringEither = workflowTransitionConfigurationClient.activateConfiguration(workflowName, WAITING_FOR_CUSTOMER_TO_RESOLVED, new WorkflowCustomerTransitionRequest("1"));
        ClientResponse clientResponse = clientResponseStringEither.left().get();
        Assert.assertEquals("Configuration activated", 204, clientResponse.getStatus());
        // The properties are read back through the backdoor rather than the resource, so the check
        // does not depend on the code under test.
        Map metaAttributes = workflowsControlExt.getProperties(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED);
        Assert.assertTrue(Boolean.parseBoolean(metaAttributes.get(META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE).toString()));
        Assert.assertEquals("1", metaAttributes.get(META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION).toString());
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "reset");
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_RESOLUTION, "reset");
    }

    @Test
    public void test_deactivateConfiguration() {
        // Seeding true first means a false reading afterwards proves the deactivate call changed
        // the property.
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "true");
        workflowTransitionConfigurationClient.as(ADMIN_USER.getUsername(), Option.some(ADMIN_USER.getPassword()));
        Either<ClientResponse, String> clientResponseStringEither = workflowTransitionConfigurationClient.deactivateConfiguration(workflowName, WAITING_FOR_CUSTOMER_TO_RESOLVED);
        ClientResponse clientResponse = clientResponseStringEither.left().get();
        Assert.assertEquals("Configuration deactivated", 204, clientResponse.getStatus());
        Map metaAttributes = workflowsControlExt.getProperties(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED);
        // Boolean.parseBoolean returns false for anything other than "true", so this passes only
        // if the stored value is no longer "true".
        Assert.assertFalse(Boolean.parseBoolean(metaAttributes.get(META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE).toString()));
        workflowsControlExt.setTransitionProperty(workflowName, true, WAITING_FOR_CUSTOMER_TO_RESOLVED, META_ATTRIBUTE_CUSTOMER_TRANSITION_ACTIVE, "reset");
    }

    private static void setUpProject() {
        // A random ten-character key is used for the new project, which is then looked up by that
        // key once created.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, CUSTOMER_USER2, AGENT_USER);

        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator
            .baseTestSetup(projectKey, users)
            .buildData();
        // The backdoor creates the project and users in one call; the response is then queried by
        // the key generated above.
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        project = setupData.project(projectKey);
    }

    private void enableFeatureFlag() {
        backdoor.sdFeatureControl().forceEnableSDFeature(
            SDIntegrationTestFeatureFlags.CUSTOMER_PORTAL_TRANSITIONS_CONFIG()
        );
    }

    private void resetFeatureFlag() {
        backdoor.sdFeatureControl().resetSDFeatureFlagState(
            SDIntegrationTestFeatureFlags.CUSTOMER_PORTAL_TRANSITIONS_CONFIG()
        );
    }

    /**
     * Only test_feature_flag calls this, to check that the resource refuses with 403 while the
     * flag is off.
     */
    private void disableFeatureFlag() {
        backdoor.sdFeatureControl().forceDisableSDFeature(
            SDIntegrationTestFeatureFlags.CUSTOMER_PORTAL_TRANSITIONS_CONFIG()
        );
    }

}

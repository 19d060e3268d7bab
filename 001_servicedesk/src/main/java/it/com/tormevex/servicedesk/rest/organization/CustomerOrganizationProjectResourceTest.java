/*
 * Integration tests for the project-level customer organization endpoints: inviting organizations
 * to a service desk project by name or by id, and removing an organization from that project.
 * Fixture fields declare the users, one project and two organizations, one of them already linked
 * to the project. Every request goes through the project resource client acting as the agent
 * chosen in setup. Some tests first have the Jira admin turn on the admin-only setting, expect the
 * agent to be refused, then restore the default setting. Status codes are read from the
 * ClientResponse held on the left of the returned Either.
 */
package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.pocketknife.api.commons.error.HttpStatusCode;
import com.atlassian.servicedesk.test.client.OrganizationSetupBackdoorClient;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationProjectResourceClient;
import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationSettingClient;
import it.com.tormevex.servicedesk.client.organization.request.InviteCustomerOrganizationRequest;
import it.com.tormevex.servicedesk.client.organization.response.InviteCustomerOrganizationInvalidIdResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Collections;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertTrue;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class CustomerOrganizationProjectResourceTest extends BaseServiceDeskIntegrationTest {

    private static final String SAMSUNG_ORG_NAME = "Samsung Co";
    private static final String APPLE_ORG_NAME = "Apple Inc";
    private static final String ATLASSIAN_ORG_NAME = "Atlassian";
    // Used as an organization id that the invalid-id test expects the server to reject and echo
    // back.
    private static final int INVALID_ORG_ID = -1;
    // Name of anotherOrg, the organization that starts out linked to testProject.
    public static final String ORG_NAME = "very generic org name";
    private final CustomerOrganizationProjectResourceClient customerOrganizationProjectResourceClient = backdoor.customerOrganizationProjectResourceClient();
    private final OrganizationSetupBackdoorClient organizationSetupClient = backdoor.organizationSetupClient();
    // Turns on the customer-org group participants feature flag through the testkit for the whole
    // class, as the outer rule of a chain.
    @ClassRule
    public static TestRule testRule = RuleChain.outerRule(new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())));

    private final CustomerOrganizationSettingClient organizationSettingClient = backdoor.customerOrganizationSettingClient();
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    // A customer of testProject and the only member of samsungOrg.
    @Fixture
    private UserFixture jasonThai_testProject_samsungOrg = UserFixture.createUser().build();

    // Member of the jira-administrators group with the project ADMIN role, so it can change the
    // organization setting.
    @Fixture
    private UserFixture jiraAdmin = UserFixture.createUser().groups(new String[]{"jira-administrators"}).build();

    @Fixture
    private UserFixture agent = UserFixture.createUser().build();

    // The agent holds only the AGENT role, which is the role the admin-only setting is expected to
    // lock out.
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
        .withUser(admin, ADMIN, AGENT)
        .withUser(agent, AGENT)
        .withUser(jiraAdmin, ADMIN)
        .withUser(jasonThai_testProject_samsungOrg, CUSTOMER)
        .build();

    // Built without a project, so inviting it to testProject adds a new association.
    @Fixture
    private CustomerOrganizationFixture samsungOrg = CustomerOrganizationFixture.newOrganization()
        .name(SAMSUNG_ORG_NAME)
        .user(jasonThai_testProject_samsungOrg)
        .build();

    // Linked to testProject from the start, so the removal tests have an association to remove.
    @Fixture
    private CustomerOrganizationFixture anotherOrg = CustomerOrganizationFixture.newOrganization()
        .name(ORG_NAME)
        .project(testProject)
        .build();

    @Before
    public void setup() {
        // Requests default to the agent unless a test switches the user.
        customerOrganizationProjectResourceClient.asUser(agent.get());

    }

    // The same request is sent twice; the second invite of an already invited org must still give
    // 204 rather than an error.
    @Test
    public void shouldReturnSuccessNoContentWhenInvitingExistingOrg() {
        InviteCustomerOrganizationRequest inviteCustomerOrganizationRequest = new InviteCustomerOrganizationRequest(
            Collections.emptySet(),
            Sets.newHashSet(samsungOrg.get().getOrgId())
        );

        // The left side carries the ClientResponse here even when the call succeeds.
        ClientResponse response = customerOrganizationProjectResourceClient.inviteOrganization(testProject.get().getProjectId(), inviteCustomerOrganizationRequest).left().get();
        assertThat(response.getStatus(), is(204));

        response = customerOrganizationProjectResourceClient.inviteOrganization(testProject.get().getProjectId(), inviteCustomerOrganizationRequest).left().get();
        assertThat(response.getStatus(), is(204));
    }

    // Invites by name only; the first call may create "Apple Inc", and the repeat must find it and
    // still return 204.
    @Test
    public void shouldReturnSuccessNoContentWhenGetOrCreatingNewOrg() {
        InviteCustomerOrganizationRequest inviteCustomerOrganizationRequest = new InviteCustomerOrganizationRequest(
            Sets.newHashSet(APPLE_ORG_NAME),
            Collections.emptySet()
        );

        ClientResponse response = customerOrganizationProjectResourceClient.inviteOrganization(testProject.get().getProjectId(), inviteCustomerOrganizationRequest).left().get();
        assertThat(response.getStatus(), is(204));

        response = customerOrganizationProjectResourceClient.inviteOrganization(testProject.get().getProjectId(), inviteCustomerOrganizationRequest).left().get();
        assertThat(response.getStatus(), is(204));

        // "Apple Inc" is created by the request rather than by a fixture, so it is removed by name
        // here.
        organizationSetupClient.cleanUpOrganizationsByName(Sets.newHashSet(APPLE_ORG_NAME));
    }

    // The setting is switched by the Jira admin on its own client, then the agent's invite of an
    // existing org must get 403.
    @Test
    public void shouldReturnForbiddenError_when_InvitingExistingOrg_if_OnlyJiraAdminSettingIsOn() {
        organizationSettingClient.asUser(jiraAdmin.get());
        organizationSettingClient.toggleOnlyAdminSetting(true);

        InviteCustomerOrganizationRequest inviteCustomerOrganizationRequest = new InviteCustomerOrganizationRequest(
            Collections.emptySet(),
            Sets.newHashSet(samsungOrg.get().getOrgId())
        );

        // Sets the agent again so the refusal is checked against the agent, not the admin used for
        // the setting.
        customerOrganizationProjectResourceClient.asUser(agent.get());
        ClientResponse response = customerOrganizationProjectResourceClient.inviteOrganization(testProject.get().getProjectId(), inviteCustomerOrganizationRequest).left().get();
        assertThat(response.getStatus(), is(HttpStatusCode.FORBIDDEN));

        // Puts the setting back so later tests see the agent's default permissions.
        organizationSettingClient.resetToDefaultSetting();
    }

    // Same as the invite-by-id case, but creating by name must also be refused with 403 while the
    // setting is on.
    @Test
    public void shouldReturnForbiddenError_when_GetOrCreatingNewOrg_if_OnlyJiraAdminSettingIsOn() {
        organizationSettingClient.asUser(jiraAdmin.get());
        organizationSettingClient.toggleOnlyAdminSetting(true);

        InviteCustomerOrganizationRequest inviteCustomerOrganizationRequest = new InviteCustomerOrganizationRequest(
            Sets.newHashSet(APPLE_ORG_NAME),
            Collections.emptySet()
        );

        customerOrganizationProjectResourceClient.asUser(agent.get());
        ClientResponse response = customerOrganizationProjectResourceClient.inviteOrganization(testProject.get().getProjectId(), inviteCustomerOrganizationRequest).left().get();
        assertThat(response.getStatus(), is(HttpStatusCode.FORBIDDEN));

        organizationSettingClient.resetToDefaultSetting();
    }

    // Mixes a valid name with an invalid id; the whole request is rejected with 400 rather than
    // partly applied.
    @Test
    public void shouldReturnInvalidIdsWhenAddingInvalidOrgs() {
        InviteCustomerOrganizationRequest inviteCustomerOrganizationRequest = new InviteCustomerOrganizationRequest(
            Sets.newHashSet(ATLASSIAN_ORG_NAME),
            Sets.newHashSet(INVALID_ORG_ID)
        );
        ClientResponse response = customerOrganizationProjectResourceClient.inviteOrganization(testProject.get().getProjectId(), inviteCustomerOrganizationRequest).left().get();
        assertThat(response.getStatus(), is(400));

        // The 400 body is read as the invalid-id response, which must list -1 among the rejected
        // ids.
        InviteCustomerOrganizationInvalidIdResponse inviteCustomerOrganizationInvalidIdResponse = response.getEntity(InviteCustomerOrganizationInvalidIdResponse.class);
        assertThat(inviteCustomerOrganizationInvalidIdResponse.getInvalidOrganisationIds(), hasItems(INVALID_ORG_ID));
    }

    @Test
    public void dissasociateProject_removesOrganizationFromProject() {
        // Success comes back on the right side as Unit; a failing call would put the
        // ClientResponse on the left.
        Either<ClientResponse, Unit> result = customerOrganizationProjectResourceClient.dissasociateFromProject(testProject.get().getProjectId(), anotherOrg.get().getOrgId());
        assertTrue(result.isRight());
    }

    // The resource client is still the agent from setup, so removal must be refused while only
    // admins may manage organizations.
    @Test
    public void shouldReturnForbiddenError_if_OnlyJiraAdminSettingIsOn_when_removeOrganizationFromProject() {
        organizationSettingClient.asUser(jiraAdmin.get());
        organizationSettingClient.toggleOnlyAdminSetting(true);

        // The refusal arrives on the left side, and its status is compared to the 403 constant.
        ClientResponse response = customerOrganizationProjectResourceClient.dissasociateFromProject(testProject.get().getProjectId(), anotherOrg.get().getOrgId()).left().get();
        assertThat(response.getStatus(), is(HttpStatusCode.FORBIDDEN));

        // Resets the setting so the admin-only restriction does not carry into other tests.
        organizationSettingClient.resetToDefaultSetting();
    }

}

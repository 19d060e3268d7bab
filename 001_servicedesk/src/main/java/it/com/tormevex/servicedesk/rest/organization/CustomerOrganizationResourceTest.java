/*
 * Integration tests drive the customer organization REST endpoints through backdoor clients,
 * acting as different users to check search results, which callers may delete or rename an
 * organization, and whether a rename reaches an issue field. Fixtures create four users, two
 * projects and four organizations, and setUp then invites one organization into the second project
 * as well, which the other-project counts depend on. Each client call returns an Either holding
 * the raw ClientResponse on the left for a failed call and the parsed body on the right. Tests set
 * the acting user with asUser before each client's calls, and the tests that switch on the
 * only-admin setting switch it off again as their last step.
 */
package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.core.util.RandomGenerator;
import com.google.common.collect.Iterables;
import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.OrganizationSetupBackdoorClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.data.model.request.RequestType;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.json.models.issue.organization.CustomerOrganizationRestResponse;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationProjectResourceClient;
import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationResourceClient;
import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationSettingClient;
import it.com.tormevex.servicedesk.client.organization.ShareParticipantsResourceClient;
import it.com.tormevex.servicedesk.client.organization.request.InviteCustomerOrganizationRequest;
import it.com.tormevex.servicedesk.client.organization.request.ShareParticipantsRequest;
import it.com.tormevex.servicedesk.client.organization.request.UpdateOrganizationRequest;
import it.com.tormevex.servicedesk.client.organization.response.CustomerOrganizationResponse;
import it.com.tormevex.servicedesk.client.organization.response.OrganizationWithMemberCountResponse;
import it.com.tormevex.servicedesk.client.organization.response.OrganizationWithOtherProjectCountResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.collection.IsIterableWithSize;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomerOrganizationResourceTest extends BaseServiceDeskIntegrationTest
{
    /**
     * The prefixes AA, AB and AC make these names match the search term "A", and the order the
     * member-count test expects (apple, atlassian, anotherOrg) follows the prefixes; the random
     * suffix keeps names distinct from those of other runs.
     */
    private final String APPLE_ORG_NAME = "AA" + RandomGenerator.randomString(12);
    private final String ATLASSIAN_ORG_NAME = "AB" + RandomGenerator.randomString(12);
    private final String A_ORG_NAME = "AC" + RandomGenerator.randomString(12);
    /**
     * Starts with a letter other than A and is not among the three results the member-count search
     * for "A" expects; the random suffix lets an exact-name search find either one organization or
     * none.
     */
    private final String DELETING_ORG_NAME = "Deleting organization" + RandomGenerator.randomString(12);
    /**
     * Passed where the other-project search takes a project id, and the test expects a 404 for it.
     */
    private static final long INVALID_ORG_ID = -1;

    /**
     * Each backdoor client keeps the user last set with asUser, so a test sets the acting user
     * before making calls.
     */
    private final CustomerOrganizationProjectResourceClient customerOrganizationProjectResourceClient = backdoor.customerOrganizationProjectResourceClient();
    private final CustomerOrganizationResourceClient customerOrganizationsResourceClient = backdoor.customerOrganizationResourceClient();
    private final ShareParticipantsResourceClient shareParticipantsResourceClient = backdoor.shareParticipantsClient();
    private final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
    private final CustomerOrganizationSettingClient organizationSettingClient = backdoor.customerOrganizationSettingClient();
    private final IssueClient issueClient = backdoor.issueClient();
    private final OrganizationSetupBackdoorClient organizationSetupClient = backdoor.organizationSetupClient();
    /**
     * Custom field id resolved once per test instance and used to read the organization field out
     * of an issue's fields.
     */
    private final String ORGANIZATION_FIELD_ID = organizationSetupClient.getCustomFieldId();

    /**
     * Class-level rule that turns on the customer-organization group participants flag around all
     * tests in this class.
     */
    @ClassRule
    public static TestRule testRule = RuleChain.outerRule(new FeatureFlagRule(backdoor.getTestkit(),
            Sets.<FeatureFlag>newHashSet(
                    SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())
    ));

    //Users
    @Fixture
    private UserFixture admin = UserFixture.createUser().groups("jira-administrators").build();
    /**
     * In jira-administrators but holds only the project ADMIN role without AGENT, so the delete
     * test expects 403 for this user.
     */
    @Fixture
    private UserFixture adminNotAgent = UserFixture.createUser().groups("jira-administrators").build();
    /**
     * Holds only the AGENT role on testProject.
     */
    @Fixture
    private UserFixture agent = UserFixture.createUser().build();
    /**
     * Has no project role and is a member of apple and atlassian, so it acts as a customer; member
     * counts 2 and 1 come from these memberships.
     */
    @Fixture
    private UserFixture user = UserFixture.createUser().build();

    //Projects
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .withUser(adminNotAgent, UserRole.ADMIN)
            .build();
    /**
     * Only the admin belongs to this project; it holds anotherOrg and, after setUp, atlassian as
     * well.
     */
    @Fixture
    private SDProjectFixture anotherProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    //Organizations
    @Fixture
    private CustomerOrganizationFixture apple = CustomerOrganizationFixture.newOrganization().name(APPLE_ORG_NAME).project(testProject).usernames(Sets.newHashSet(admin.get().getUsername(), user.get().getUsername())).build();
    /**
     * One member only, the customer user, which gives it member count 1.
     */
    @Fixture
    private CustomerOrganizationFixture atlassian = CustomerOrganizationFixture.newOrganization().name(ATLASSIAN_ORG_NAME).project(testProject).username(user.get().getUsername()).build();
    /**
     * No members and linked only to anotherProject, giving member count 0 and other-project count
     * 1 relative to testProject.
     */
    @Fixture
    private CustomerOrganizationFixture anotherOrg = CustomerOrganizationFixture.newOrganization().name(A_ORG_NAME).project(anotherProject).build();
    /**
     * No members, linked to testProject, and used only by the delete tests.
     */
    @Fixture
    private CustomerOrganizationFixture orgToDelete = CustomerOrganizationFixture.newOrganization().name(DELETING_ORG_NAME).project(testProject).build();

    @Before
    public void setUp()
    {
        testProject.get();   //Create project

        //Invite atlassian org to another project
        customerOrganizationProjectResourceClient.asUser(admin.get());
        // The first set is empty and the second holds atlassian's id, so atlassian ends up in both
        // projects and its other-project count relative to testProject becomes 1.
        customerOrganizationProjectResourceClient.inviteOrganization(
                anotherProject.get().getProjectId(),
                new InviteCustomerOrganizationRequest(Collections.emptySet(), Sets.newHashSet(atlassian.get().getOrgId()))
        );
    }

    @Test
    public void searchForOrganizationsWithMemberCount_failIfUserIsNotAgent()
    {
        // The customer has no agent role on any project; the call fails with a redirect status
        // rather than a list.
        customerOrganizationsResourceClient.asUser(user.get());
        final Either<ClientResponse, List<OrganizationWithMemberCountResponse>> responseEither = customerOrganizationsResourceClient.searchForOrganizationsWithMemberCount("A");

        MatcherAssert.assertThat(responseEither.isLeft(), Is.is(true));
        MatcherAssert.assertThat(responseEither.left().get().getStatus(), Is.is(302)); //redirect to 302
    }

    @Test
    public void searchForOrganizationsWithMemberCount_returnsOrganizations()
    {
        // The admin is also an agent on testProject, so the search succeeds.
        customerOrganizationsResourceClient.asUser(admin.get());
        final Either<ClientResponse, List<OrganizationWithMemberCountResponse>> responseEither = customerOrganizationsResourceClient.searchForOrganizationsWithMemberCount("A");

        MatcherAssert.assertThat(responseEither.isRight(), Is.is(true));
        List<OrganizationWithMemberCountResponse> response = responseEither.right().get();
        // Exactly three results: apple, atlassian and anotherOrg; the deleting organization's name
        // does not start with A.
        MatcherAssert.assertThat(response, Matchers.hasSize(3));

        // Member counts traced from the fixtures: apple has admin and user (2), atlassian has user
        // (1), anotherOrg has none (0).
        final OrganizationWithMemberCountResponse appleWithMemberCountResponse = new OrganizationWithMemberCountResponse(apple.get().getOrgId(), APPLE_ORG_NAME, 2);
        final OrganizationWithMemberCountResponse atlassianWithMemberCountResponse = new OrganizationWithMemberCountResponse(atlassian.get().getOrgId(), ATLASSIAN_ORG_NAME, 1);
        final OrganizationWithMemberCountResponse anotherOrgWithMemberCountResponse = new OrganizationWithMemberCountResponse(anotherOrg.get().getOrgId(), A_ORG_NAME, 0);
        // contains requires exactly these elements in this order, compared with the response
        // type's equals.
        MatcherAssert.assertThat(response, Matchers.contains(appleWithMemberCountResponse, atlassianWithMemberCountResponse, anotherOrgWithMemberCountResponse));
    }

    @Test
    public void searchForOrganizationsWithOtherProjectCount_failsWithInvalidId()
    {
        customerOrganizationsResourceClient.asUser(admin.get());

        // Both tests pass the project id first and the search term second.
        final Either<ClientResponse, List<OrganizationWithOtherProjectCountResponse>> responseEither = customerOrganizationsResourceClient
                .searchForOrganizationsWithOtherProjectCount(INVALID_ORG_ID, "A");

        MatcherAssert.assertThat(responseEither.isLeft(), Is.is(true));
        MatcherAssert.assertThat(responseEither.left().get().getStatus(), Is.is(404));
    }

    @Test
    public void searchForOrganizationsWithOtherProjectCount_shouldReturnAllMatchingOrganizationsRegardlessWhetherTheyAssociatedWithProject()
    {
        customerOrganizationsResourceClient.asUser(admin.get());

        final Either<ClientResponse, List<OrganizationWithOtherProjectCountResponse>> responseEither = customerOrganizationsResourceClient
                .searchForOrganizationsWithOtherProjectCount(testProject.get().getProjectId(), "A");

        MatcherAssert.assertThat(responseEither.isRight(), Is.is(true));
        final List<OrganizationWithOtherProjectCountResponse> response = responseEither.right().get();

        // Counts are relative to testProject: anotherOrg sits only in anotherProject (1), apple
        // only in testProject (0), atlassian in both (1 other project).
        final OrganizationWithOtherProjectCountResponse anotherOrgWithOtherProjectCountResponse = new OrganizationWithOtherProjectCountResponse(anotherOrg.get().getOrgId(), A_ORG_NAME, 1);
        final OrganizationWithOtherProjectCountResponse appleWithOtherProjectCountResponse = new OrganizationWithOtherProjectCountResponse(apple.get().getOrgId(), APPLE_ORG_NAME, 0);
        final OrganizationWithOtherProjectCountResponse atlassianOrgWithOtherProjectCountResponse = new OrganizationWithOtherProjectCountResponse(atlassian.get().getOrgId(), ATLASSIAN_ORG_NAME, 1);
        // Unlike contains in the member-count test, hasItems ignores order and tolerates further
        // matching organizations, such as those not linked to testProject.
        MatcherAssert.assertThat(response, Matchers.hasItems(appleWithOtherProjectCountResponse, atlassianOrgWithOtherProjectCountResponse, anotherOrgWithOtherProjectCountResponse));
    }

    @Test
    public void deleteOrganization_adminAsAgentCanDeleteOrganization() throws UnsupportedEncodingException
    {
        customerOrganizationsResourceClient.asUser(admin.get());

        // Success carries Unit on the right, so only the side is checked.
        Either<ClientResponse, Unit> deleteResult = customerOrganizationsResourceClient.deleteOrganization(orgToDelete.get().getOrgId());
        Assert.assertTrue(deleteResult.isRight());
        // Searches by the exact name as admin and expects zero results.
        checkOrganizationExistence(DELETING_ORG_NAME, false);
    }

    @Test
    public void deleteOrganization_adminButNotAgentCanNotDeleteOrganization() throws UnsupportedEncodingException
    {
        // Holds admin rights but no agent role, which the endpoint rejects with 403.
        customerOrganizationsResourceClient.asUser(adminNotAgent.get());

        Either<ClientResponse, Unit> deleteResult = customerOrganizationsResourceClient.deleteOrganization(orgToDelete.get().getOrgId());
        MatcherAssert.assertThat("No permissions to delete organization", deleteResult.left().get().getStatus(), Is.is(403));
        checkOrganizationExistence(DELETING_ORG_NAME, true);
    }

    @Test
    public void deleteOrganization_agentCanNotDeleteOrganization() throws UnsupportedEncodingException
    {
        customerOrganizationsResourceClient.asUser(agent.get());

        Either<ClientResponse, Unit> deleteResult = customerOrganizationsResourceClient.deleteOrganization(orgToDelete.get().getOrgId());
        MatcherAssert.assertThat("No permissions to delete organization", deleteResult.left().get().getStatus(), Is.is(403));
        checkOrganizationExistence(DELETING_ORG_NAME, true);
    }

    @Test
    public void deleteOrganization_customerCanNotDeleteOrganization() throws UnsupportedEncodingException
    {
        // A customer is redirected (302) instead of receiving 403, and the organization must still
        // exist afterwards.
        customerOrganizationsResourceClient.asUser(user.get());

        Either<ClientResponse, Unit> deleteResult = customerOrganizationsResourceClient.deleteOrganization(orgToDelete.get().getOrgId());
        MatcherAssert.assertThat("No permissions to delete organization", deleteResult.left().get().getStatus(), Is.is(302));  //redirect to 302
        checkOrganizationExistence(DELETING_ORG_NAME, true);
    }

    /**
     * Renaming an organization to the name of another existing organization is not supported.
     * Expecting 400 if name provided already exist
     */
    @Test
    public void updateOrganization_cannotUpdateToExistingOrganizationName()
    {
        // Asks to rename apple to atlassian's current name; the agent acts without the only-admin
        // setting switched on by this test.
        UpdateOrganizationRequest updateRequest = new UpdateOrganizationRequest(atlassian.get().getName());
        customerOrganizationsResourceClient.asUser(agent.get());
        Either<ClientResponse, CustomerOrganizationResponse> error = customerOrganizationsResourceClient.updateOrganization(apple.get().getOrgId(), updateRequest);
        MatcherAssert.assertThat(error.left().get().getStatus(), Is.is(400));
    }

    @Test
    public void updateOrganization_agentCannotUpdateIfRestrictedToAdmin()
    {
        // The setting is toggled as admin; organizationSettingClient keeps that user, so the later
        // reset also runs as admin.
        organizationSettingClient.asUser(admin.get());
        organizationSettingClient.toggleOnlyAdminSetting(true);
        // Appending "2" gives a name no other organization has, so only the restriction can cause
        // the failure.
        UpdateOrganizationRequest updateRequest = new UpdateOrganizationRequest(apple.get().getName() + "2");
        customerOrganizationsResourceClient.asUser(agent.get());
        Either<ClientResponse, CustomerOrganizationResponse> error = customerOrganizationsResourceClient.updateOrganization(apple.get().getOrgId(), updateRequest);
        MatcherAssert.assertThat(error.left().get().getStatus(), Is.is(403));
        // Switches the restriction off again so later tests see agents able to rename.
        organizationSettingClient.toggleOnlyAdminSetting(false);
    }

    @Test
    public void updateOrganization_adminCanUpdate()
    {
        organizationSettingClient.asUser(admin.get());
        organizationSettingClient.toggleOnlyAdminSetting(true);
        customerOrganizationsResourceClient.asUser(admin.get());
        // The admin succeeds even while the restriction is on; the helper asserts the returned
        // name and id.
        updateOrganizationName(apple, apple.get().getName() + "2");
        organizationSettingClient.toggleOnlyAdminSetting(false);
    }

    @Test
    public void updateOrganization_updatedNameIsShownOnIssue()
    {
        // The agent raises a request in testProject so there is an issue to share the organization
        // with.
        String issueKey = createRequest(testProject, agent).getIssueKey();

        ShareParticipantsRequest sharedOrgs = new ShareParticipantsRequest();
        // Sharing only apple means the issue's organization field should hold exactly one entry.
        sharedOrgs.setOrganisationIds(Lists.newArrayList(apple.get().getOrgId()));
        shareParticipantsResourceClient.asUser(agent.get());
        shareParticipantsResourceClient.share(issueKey, sharedOrgs);

        customerOrganizationsResourceClient.asUser(agent.get());
        updateOrganizationName(apple, apple.get().getName() + "2");
        // The helper has already written the new name into the fixture, so the expected name is
        // the renamed one, e.g. "AA…" plus "2".
        validateOrganizationNameInRequest(issueKey, apple.get().getName());
    }

    /**
     * Caller must set the acting user on customerOrganizationsResourceClient first; after checking
     * that the response carries the new name and the same id, the new name is written into the
     * fixture so later getName calls return it.
     */
    private void updateOrganizationName(CustomerOrganizationFixture org1, String updatedName)
    {
        UpdateOrganizationRequest updateRequest = new UpdateOrganizationRequest(updatedName);
        Either<ClientResponse, CustomerOrganizationResponse> result = customerOrganizationsResourceClient.updateOrganization(org1.get().getOrgId(), updateRequest);
        // right().get() assumes the update succeeded; a failed call leaves the response on the
        // left side instead.
        MatcherAssert.assertThat(result.right().get().getName(), Is.is(updateRequest.getNewName()));
        MatcherAssert.assertThat(result.right().get().getId(), Is.is(org1.get().getOrgId()));
        org1.get().setName(updateRequest.getNewName());
    }

    private void validateOrganizationNameInRequest(String issueKey, String expectedName)
    {
        // Reads the organization custom field from the issue and deserialises it as a list of
        // organization responses.
        final List<CustomerOrganizationRestResponse> actualOrganizations = issueClient.get(issueKey).fields.get(ORGANIZATION_FIELD_ID, CustomerOrganizationRestResponse.TYPE_REFERENCE_FOR_LIST());
        MatcherAssert.assertThat(actualOrganizations, IsIterableWithSize.iterableWithSize(1));
        // getOnlyElement is reached only after the size check, so exactly one element is
        // guaranteed here.
        MatcherAssert.assertThat(Iterables.getOnlyElement(actualOrganizations), Matchers.hasProperty("name", Is.is(expectedName)));
    }

    private CustomerRequestDTO createRequest(SDProjectFixture project, UserFixture user)
    {
        // Logs the customer request client in with the given user's credentials rather than using
        // asUser.
        customerRequestClient.loginAs(user.get().getUsername(), user.get().getPassword());
        // Creates the request on the project's service desk with a fixed summary and description
        // and no extra fields.
        return customerRequestClient.createRequest(
                project.get().getServiceDeskId(),
                getRequestTypeId(project),
                "summary",
                Option.some("description"),
                new HashMap<String, Object>()
        );
    }

    private long getRequestTypeId(SDProjectFixture project)
    {
        // Looks up the project's request type by the name of the GET_IT_HELP type and returns its
        // id.
        return project.get().requestType(RequestType.GET_IT_HELP.getName()).getId();
    }

    private String getEncodedName(String name) throws UnsupportedEncodingException
    {
        // Encodes for use in a URL query; the space in "Deleting organization" becomes "+".
        return URLEncoder.encode(name, "UTF-8");
    }

    /**
     * Always searches as admin, which changes the user customerOrganizationsResourceClient acts as
     * for the rest of the calling test.
     */
    private void checkOrganizationExistence(String orgName, boolean isExistent) throws UnsupportedEncodingException
    {
        customerOrganizationsResourceClient.asUser(admin.get());
        // The full random name matches at most the one organization created for this test, so the
        // result size is 0 or 1.
        Either<ClientResponse,List<OrganizationWithMemberCountResponse>> searchResult = customerOrganizationsResourceClient.searchForOrganizationsWithMemberCount(getEncodedName(orgName));

        if (isExistent)
        {
            MatcherAssert.assertThat("The organization still exists", searchResult.right().get().size(), Is.is(1));
        }
        else
        {
            MatcherAssert.assertThat("The organization got deleted", searchResult.right().get().size(), Is.is(0));
        }
    }
}

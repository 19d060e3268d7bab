/*
 * Exercises the customer organization page and its member search through OrganizationPageClient,
 * calling as different users. The class restores a nearly empty data set, then enables the
 * group-participants flag, and each test also starts with the lazy-search flag enabled. The
 * fixtures build an admin, an agent, four users whose names all hold "i am" in differing case, a
 * project where three of them are customers, a second project, and one organization in the first
 * project that holds all four users. Client calls return an Either: tests read the parsed response
 * from the right side on success, and the status of the raw response from the left side on
 * failure.
 */
package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationProjectResourceClient;
import it.com.tormevex.servicedesk.client.organization.OrganizationPageClient;
import it.com.tormevex.servicedesk.client.organization.request.InviteCustomerOrganizationRequest;
import it.com.tormevex.servicedesk.client.organization.response.CustomerOrganizationPageResponse;
import it.com.tormevex.servicedesk.client.organization.response.CustomerPageResponseItem;
import it.com.tormevex.servicedesk.client.organization.response.CustomerResultsResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@Category({CanAffectOtherTests.class})
@RunWith(ServiceDeskStatelessTestRunner.class)
public class OrganizationPageResourceTest extends BaseServiceDeskIntegrationTest {

    // RuleChain runs the outer rule first, so the data restore happens before the flag is enabled
    // on the restored instance.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())));


    // As a per-test rule it is applied again before every test, so each test starts with lazy
    // search enabled even after a test disables it.
    @Rule
    public TestRule testRule = RuleChain.outerRule(
            new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_LIST_PAGE_LAZY_SEARCH()))
    );

    private final OrganizationPageClient organizationPageClient = backdoor.organizationPageClient();

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private UserFixture agent = UserFixture.createUser().build();

    // These usernames mix case on purpose, and the search tests query them with lowercase and
    // mixed-case text.
    @Fixture
    private UserFixture ryan = UserFixture.createUser().username("i aM ryan").build();

    @Fixture
    private UserFixture vincent = UserFixture.createUser().username("I am Vincent").build();

    @Fixture
    private UserFixture nhi = UserFixture.createUser().username("i Am nHi").build();

    @Fixture
    private UserFixture robin = UserFixture.createUser().username("i am roBin").build();

    // ryan is not added to this project, although he is a member of org1.
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(agent, UserRole.ADMIN, UserRole.AGENT).withUser(vincent, UserRole.CUSTOMER).withUser(nhi, UserRole.CUSTOMER).withUser(robin, UserRole.CUSTOMER).build();
    @Fixture
    private SDProjectFixture anotherProjectOne = SDProjectFixture.createProject(admin).withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    // org1 belongs to testProject and holds all four named users, which the member checks below
    // expect.
    @Fixture
    private CustomerOrganizationFixture org1 = CustomerOrganizationFixture.newOrganization().name("Org 1")
            .project(testProject).user(ryan).user(vincent).user(nhi).user(robin).build();

    @Test
    public void agent_can_view_org_page() {
        final CustomerOrganizationProjectResourceClient customerOrganizationProjectResourceClient = backdoor.customerOrganizationProjectResourceClient();
        customerOrganizationProjectResourceClient.asUser(admin.get());
        // Inviting org1 into a second project gives it exactly one project besides testProject,
        // which the assertion at the end checks as 1.
        customerOrganizationProjectResourceClient.inviteOrganization(anotherProjectOne.get().getProjectId(),
                new InviteCustomerOrganizationRequest(Collections.emptySet(), Sets.newHashSet(org1.get().getOrgId())));
        organizationPageClient.asUser(agent.get());
        Either<ClientResponse, CustomerOrganizationPageResponse> pageData = organizationPageClient.getPageData(testProject.get().getProjectId(), org1.get().getOrgId());
        // right().get() throws if the call failed, so a failed request fails the test here.
        CustomerOrganizationPageResponse customerOrganzationPageResponse = pageData.right().get();

        final String orgName = customerOrganzationPageResponse.getOrganisation().getName();
        Assert.assertThat(orgName, Matchers.is(org1.get().getName()));

        // With lazy search on, the page carries no customer results
        Assert.assertThat(customerOrganzationPageResponse.getCustomerResults(), Matchers.is(Matchers.nullValue()));

        // The single other project comes from the invite above.
        Assert.assertThat(customerOrganzationPageResponse.getNumberOfOtherProjects(), Matchers.is(1L));
    }

    @Test

    public void agent_can_view_org_page_when_lazy_feature_disabled() {
        // With lazy search off, the page response includes customer results, which are read below.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_LIST_PAGE_LAZY_SEARCH());
        final CustomerOrganizationProjectResourceClient customerOrganizationProjectResourceClient = backdoor.customerOrganizationProjectResourceClient();
        customerOrganizationProjectResourceClient.asUser(admin.get());
        customerOrganizationProjectResourceClient.inviteOrganization(anotherProjectOne.get().getProjectId(),
                new InviteCustomerOrganizationRequest(Collections.emptySet(), Sets.newHashSet(org1.get().getOrgId())));

        organizationPageClient.asUser(agent.get());
        Either<ClientResponse, CustomerOrganizationPageResponse> pageData = organizationPageClient.getPageData(testProject.get().getProjectId(), org1.get().getOrgId());
        CustomerOrganizationPageResponse customerOrganzationPageResponse = pageData.right().get();

        final String orgName = customerOrganzationPageResponse.getOrganisation().getName();

        List<String> members = customerOrganzationPageResponse.getCustomerResults().getResults().stream().map(CustomerPageResponseItem::getName).collect(Collectors.toList());

        List<String> expectedMembers = Lists.newArrayList(ryan.get().getUsername(), vincent.get().getUsername(), nhi.get().getUsername(), robin.get().getUsername());
        Assert.assertThat(orgName, Matchers.is(org1.get().getName()));
        // containsAll accepts the members in any order and tolerates extra entries.
        Assert.assertTrue(members.containsAll(expectedMembers));

        Assert.assertThat(customerOrganzationPageResponse.getNumberOfOtherProjects(), Matchers.is(1L));
    }

    @Test
    public void agent_can_search_for_members_in_org_page() throws UnsupportedEncodingException {

        organizationPageClient.asUser(agent.get());
        // The query "i am" should match all four names despite their different casing.
        Either<ClientResponse, CustomerResultsResponse> searchResultsEither = organizationPageClient.searchMembers(testProject.get().getProjectId(), org1.get().getOrgId(), "i am");

        CustomerResultsResponse searchResults = (searchResultsEither.right().get());
        List<String> members = searchResults.getResults().stream().map(CustomerPageResponseItem::getName).collect(Collectors.toList());

        List<String> expectedMembers = Lists.newArrayList(ryan.get().getUsername(), vincent.get().getUsername(), nhi.get().getUsername(), robin.get().getUsername());
        Assert.assertTrue("search results contain 4 members", members.containsAll(expectedMembers));

        // A mixed-case query only needs to find vincent, so the check uses contains rather than an
        // exact list.
        searchResultsEither = organizationPageClient.searchMembers(testProject.get().getProjectId(), org1.get().getOrgId(), "vincEnt");
        searchResults = (searchResultsEither.right().get());
        members = searchResults.getResults().stream().map(CustomerPageResponseItem::getName).collect(Collectors.toList());
        Assert.assertTrue(members.contains(vincent.get().getUsername()));

    }

    @Test
    public void agent_can_search_for_members_in_org_page_with_empty_query() throws UnsupportedEncodingException {

        organizationPageClient.asUser(agent.get());
        Either<ClientResponse, CustomerResultsResponse> searchResultsEither = organizationPageClient.searchMembers(testProject.get().getProjectId(), org1.get().getOrgId(), "");

        // Asserting right first gives a matcher failure message rather than an exception from
        // right().get().
        Assert.assertThat(searchResultsEither, EitherMatchers.isRight(Matchers.anything()));

        CustomerResultsResponse searchResults = searchResultsEither.right().get();
        List<String> members = searchResults.getResults().stream().map(CustomerPageResponseItem::getName).collect(Collectors.toList());
        Assert.assertThat("search results contain " + members, members,
                Matchers.contains(nhi.get().getUsername(),
                        robin.get().getUsername(),
                        ryan.get().getUsername(),
                        vincent.get().getUsername()));
    }

    @Test
    public void non_agent_can_NOT_view_org_page() {

        // ryan is a member of the organization but not an agent of the project.
        organizationPageClient.asUser(ryan.get());

        Either<ClientResponse, CustomerOrganizationPageResponse> pageData = organizationPageClient.getPageData(testProject.get().getProjectId(), org1.get().getOrgId());

        // A non-agent gets a 302 redirect instead of page data, so the left side holds the raw
        // response.
        Assert.assertThat(pageData.left().get().getStatus(), Matchers.is(302));
    }

    @Test
    public void non_agent_can_NOT_search_org_page() throws UnsupportedEncodingException {

        organizationPageClient.asUser(ryan.get());

        Either<ClientResponse, CustomerResultsResponse> pageData = organizationPageClient.searchMembers(testProject.get().getProjectId(),
                org1.get().getOrgId(), "query");

        // Member search is refused to a non-agent in the same way, with a 302 status.
        Assert.assertThat(pageData.left().get().getStatus(), Matchers.is(302));

    }

}

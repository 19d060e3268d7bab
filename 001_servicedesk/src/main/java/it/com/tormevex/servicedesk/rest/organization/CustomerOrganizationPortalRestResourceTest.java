package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationPortalResourceClient;
import it.com.tormevex.servicedesk.client.organization.response.CustomerOrganizationResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomerOrganizationPortalRestResourceTest extends BaseServiceDeskIntegrationTest {

    /**
     * Fixed, unrandomized names, compared directly with the names in the response.
     */
    private static final String SAMSUNG_ORG_NAME = "samsung";
    private static final String SPOTIFY_ORG_NAME = "spotify";

    /**
     * Built once per test instance; setup sets its acting user before each test.
     */
    private final CustomerOrganizationPortalResourceClient customerOrganizationsPortalResourceClient =
            new CustomerOrganizationPortalResourceClient(environmentData());

    @ClassRule
    public static TestRule testRule = RuleChain.outerRule(
            new FeatureFlagRule(backdoor.getTestkit(),
                    Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())
            )
    );

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private UserFixture customer = UserFixture.createUser().build();

    @Fixture
    private UserFixture agent = UserFixture.createUser().build();

    /**
     * The customer is both a CUSTOMER of this project and a member of both organizations below,
     * which is what the lookup relies on.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    @Fixture
    private CustomerOrganizationFixture samsungOrg = CustomerOrganizationFixture.newOrganization()
            .name(SAMSUNG_ORG_NAME).user(customer).project(testProject)
            .build();

    @Fixture
    private CustomerOrganizationFixture spotifyOrg = CustomerOrganizationFixture.newOrganization()
            .name(SPOTIFY_ORG_NAME).user(customer).project(testProject)
            .build();


    @Before
    public void setup() {
        // The value asUser returns is not kept; the test calls this same client field afterwards,
        // as the agent rather than the customer being looked up.
        customerOrganizationsPortalResourceClient.asUser(agent.get());
    }

    @Test
    public void shouldReturnUserOrganizations() {
        final Long projectId = testProject.get().getProjectId();
        String username = customer.get().getUsername();

        // A Left carries the ClientResponse of a failed call; a Right carries the parsed
        // organization list.
        final Either<ClientResponse, List<CustomerOrganizationResponse>> response =
                customerOrganizationsPortalResourceClient.getCustomerOrganizationsInProject(projectId, username);
        Assert.assertTrue("Response should be successful", response.isRight());
        final List<CustomerOrganizationResponse> customerOrganizations = response.right().get();
        // Exactly two: one entry for each organization that has the customer and this project. An
        // extra or duplicated organization in the response fails here.
        Assert.assertThat(customerOrganizations.size(), Matchers.is(2));
        final List<String> orgNames = customerOrganizations.stream()
                .map(CustomerOrganizationResponse::getName)
                .collect(Collectors.toList());
        // hasItems ignores order, so the two names may come back in either order.
        Assert.assertThat(orgNames, Matchers.hasItems(SAMSUNG_ORG_NAME, SPOTIFY_ORG_NAME));

    }

}

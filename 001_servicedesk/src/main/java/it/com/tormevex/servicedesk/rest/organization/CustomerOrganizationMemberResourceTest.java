package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationMemberResourceClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomerOrganizationMemberResourceTest extends BaseServiceDeskIntegrationTest {

    public static final String BANANA_ORG_NAME = "bananaOrg";
    /**
     * Flag key passed to the class rule below; it is wrapped in an ImmutableSet and then copied
     * into a HashSet for FeatureFlagRule.
     */
    public static final String CUSTOMER_ORG_GROUP_PARTICIPANTS = "sd.customer.orgs.group.participants";

    @ClassRule
    public static TestRule testRule = RuleChain.outerRule(
            new FeatureFlagRule(backdoor.getTestkit(),
                    Sets.newHashSet(ImmutableSet.of(FeatureFlag.featureFlag(CUSTOMER_ORG_GROUP_PARTICIPANTS))
                    )
            )
    );

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private UserFixture user = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(user, UserRole.CUSTOMER)
            .build();

    @Fixture
    private CustomerOrganizationFixture bananaOrg = CustomerOrganizationFixture.newOrganization()
            .name(BANANA_ORG_NAME).user(user)
            .build();

    /**
     * Built once per test instance from environmentData; the test sets the acting user through
     * asUser before calling it.
     */
    private final CustomerOrganizationMemberResourceClient organizationMemberResourceClient =
            new CustomerOrganizationMemberResourceClient(environmentData());

    @Test
    public void removeUserFromOrganization_returnsOk() {
        // The return value is unused; this call only touches the project fixture before the
        // removal request is sent.
        testProject.get();
        // Sends the organization id and the user's key, not the username. A Right holding Unit
        // means success, and a Left carries the raw ClientResponse of a failed call.
        Either<ClientResponse, Unit> result = organizationMemberResourceClient.asUser(admin.get())
                .removeFromProject(bananaOrg.get().getOrgId(), user.get().getUserKey());

        Assert.assertTrue(result.isRight());
    }
}

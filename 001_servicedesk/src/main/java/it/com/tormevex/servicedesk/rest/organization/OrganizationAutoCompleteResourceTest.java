/*
 * Checks that JQL autocomplete suggestions for the Organizations field return customer
 * organizations whose names start with the typed prefix. The fixtures create an administrator, a
 * service desk project and three organizations in it: two named with the shared prefix plus a
 * random suffix, and one named with random letters only. The single test sends the prefix as the
 * field value, authenticated as that administrator, and expects both prefixed names in the
 * suggestions and not the third. A class rule turns on the group-participants feature flag for the
 * whole class.
 */
package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.specification.RequestSpecification;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.core.IsCollectionContaining;
import org.hamcrest.core.IsNot;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class OrganizationAutoCompleteResourceTest extends BaseServiceDeskIntegrationTest {
    /**
     * org1 and org2 names begin with this prefix followed by a space, while org3 does not, so the
     * prefix query separates them.
     */
    private static final String AUTO_COMPLETE_ORG_PREFIX = "autocomplete";
    private static final String JIRA_AUTO_COMPLETE_REST_PATH = "/rest/api/2/jql/autocompletedata/suggestions";
    private static final String BASE_URL = baseUrl();

    @ClassRule
    public static TestRule testRule = RuleChain.outerRule(
            new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS()))
    );

    @Fixture
    private UserFixture admin = UserFixture.createUser().groups("jira-administrators").build();
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin).withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();
    @Fixture
    private CustomerOrganizationFixture org1 = CustomerOrganizationFixture.newOrganization().name(AUTO_COMPLETE_ORG_PREFIX + " " + RandomStringUtils.randomAlphabetic(10)).project(testProject).build();
    @Fixture
    private CustomerOrganizationFixture org2 = CustomerOrganizationFixture.newOrganization().name(AUTO_COMPLETE_ORG_PREFIX + " " + RandomStringUtils.randomAlphabetic(10)).project(testProject).build();
    /**
     * With only ten letters this name can never begin with the twelve-letter prefix.
     */
    @Fixture
    private CustomerOrganizationFixture org3 = CustomerOrganizationFixture.newOrganization().name(RandomStringUtils.randomAlphabetic(10)).project(testProject).build();

    @Test
    public void shouldReturnAutocompleteResultsForPrefix() {

        // hasItems needs both quoted names present in any order and allows other suggestions,
        // while the second check rejects org3's name.
        givenAutoCompleteEndpointForPrefix(AUTO_COMPLETE_ORG_PREFIX).when().get(JIRA_AUTO_COMPLETE_REST_PATH).then().statusCode(200)
                .body("results.value", CoreMatchers.hasItems(quoted(org1.get().getName()), quoted(org2.get().getName())))
                .body("results.value", IsNot.not(IsCollectionContaining.hasItem(quoted(org3.get().getName()))));
    }

    /**
     * Suggestion values come back wrapped in double quotes, so an organization named abc is
     * compared as "abc".
     */
    private String quoted(String name) {
        return '"' + name + '"';
    }

    /**
     * Preemptive basic auth sends the admin credentials on the first request without waiting for a
     * challenge, fieldName picks the Organizations field and fieldValue carries the typed prefix.
     */
    private RequestSpecification givenAutoCompleteEndpointForPrefix(final String prefix) {
        return RestAssured.given()
                .contentType("application/json")
                .accept(ContentType.JSON)
                .auth().preemptive().basic(admin.get().getUsername(), admin.get().getPassword())
                .baseUri(BASE_URL)
                .queryParam("fieldName", "Organizations")
                .queryParam("fieldValue", prefix);

    }

}

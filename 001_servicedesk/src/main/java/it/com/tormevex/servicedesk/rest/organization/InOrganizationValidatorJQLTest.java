/*
 * Integration tests for validating queue JQL that uses the organizationMembers function, run
 * against the service desk queues REST endpoint. Fixtures create a Jira admin user, a service desk
 * project where that user is admin and agent, and a customer organization with a random name
 * linked to that project. Each test posts a queue payload whose JQL names an organization,
 * authenticating as the admin. Existing names, including an upper-cased one, must give 200, and
 * unknown names must give 400.
 */
package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.specification.RequestSpecification;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture.createProject;
import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static java.lang.String.format;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class InOrganizationValidatorJQLTest extends BaseServiceDeskIntegrationTest {
    /**
     * The %s placeholder is filled with the fixture project's key.
     */
    private static final String QUEUE_VALIDATION_URL = "/rest/servicedesk/1/servicedesk/%s/queues";
    private static final String BASE_URL = baseUrl();

    @ClassRule
    public static TestRule testRule = RuleChain.outerRule(new FeatureFlagRule(backdoor.getTestkit(),
                    Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())));
    @Fixture
    private UserFixture admin = createUser().groups("jira-administrators").build();

    /**
     * The creating user is also given ADMIN and AGENT roles, so that same user can post queue
     * definitions for this project.
     */
    @Fixture
    private SDProjectFixture testProject = createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();
    /**
     * The organization is linked to testProject, so its name is one the JQL function can find for
     * this project.
     */
    @Fixture
    private CustomerOrganizationFixture org_2 = CustomerOrganizationFixture.newOrganization().name(RandomStringUtils.randomAlphabetic(10)).project(testProject).build();


    @Test
    public void shouldValidateOrganizationNameForJqlFunction() {
        //jql with organization exists - response = success
        givenQueueEndpoint()
                .body(givenRequestPayload(org_2.get().getName()))
                .when()
                .post(format(QUEUE_VALIDATION_URL, testProject.get().getProjectKey()))
                .then()
                .log().all()
                .statusCode(200);
    }

    /**
     * Upper-casing the stored name checks that matching ignores case, such as "abcdef" sent as
     * "ABCDEF".
     */
    @Test
    public void shouldValidateOrganizationCaseInsensitiveNameForJqlFunction() {
        //jql with organization exists - response = success
        givenQueueEndpoint()
                .body(givenRequestPayload(org_2.get().getName().toUpperCase()))
                .when()
                .post(format(QUEUE_VALIDATION_URL, testProject.get().getProjectKey()))
                .then()
                .log().all()
                .statusCode(200);
    }

    /**
     * A fresh random 10-letter name is expected to match no organization, so validation should
     * fail with 400.
     */
    @Test
    public void shouldValidateNonExistingOrganizationForJqlFunction() {
        //jql with organization does not exist - response = error
        givenQueueEndpoint()
                .body(givenRequestPayload(RandomStringUtils.randomAlphabetic(10)))
                .when()
                .post(format(QUEUE_VALIDATION_URL, testProject.get().getProjectKey()))
                .then()
                .log().all()
                .statusCode(400);
    }

    private RequestSpecification givenQueueEndpoint()
    {
        // Preemptive basic auth sends the admin credentials with the first request instead of
        // waiting for a 401 challenge.
        return RestAssured.given()
                .contentType("application/json")
                .accept(ContentType.JSON)
                .auth().preemptive()
                .basic(admin.get().getUsername(), admin.get().getPassword())
                .baseUri(BASE_URL);
    }

    private Map<String, String> givenRequestPayload(final String orgName) {
        // The name is placed as-is between double quotes, giving JQL such as reporter in
        // organizationMembers("Xyz"); the queue name is fixed because only the JQL is under test.
        return new ImmutableMap.Builder<String, String>()
                .put("name", "test")
                .put("jql", "reporter in organizationMembers(\"" + orgName + "\")")
                .build();
    }
}

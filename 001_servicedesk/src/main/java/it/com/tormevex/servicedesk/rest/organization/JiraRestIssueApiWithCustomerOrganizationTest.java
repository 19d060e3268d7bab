/*
 * Checks through the issue REST API how the customer organization custom field accepts, rejects
 * and stores organization ids on create and on edit. Each test builds a request body with one of
 * the private builders, sends it with the admin's issue client, then either reads the field back
 * by name or checks the 400 error body. The field id is looked up before each test and is kept in
 * two forms: the "customfield_" string for update operations and its numeric part for the fields
 * map. Two organizations are linked to the project, and a third is linked to no project, which the
 * tests use as the invalid id.
 */
package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.jira.rest.api.issue.FieldOperation;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerRequestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.TestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.json.models.issue.organization.CustomerOrganizationRestResponse;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskIndependantUpgradeTaskRule;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.hamcrest.collection.IsIterableContainingInOrder;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static io.atlassian.fugue.Option.none;
import static io.atlassian.fugue.Option.some;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.collection.IsEmptyCollection.empty;
import static org.hamcrest.collection.IsIterableContainingInAnyOrder.containsInAnyOrder;
import static org.hamcrest.collection.IsMapContaining.hasEntry;
import static org.junit.Assert.assertThat;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class JiraRestIssueApiWithCustomerOrganizationTest extends BaseServiceDeskIntegrationTest
{
    // The feature flag rule is the outer link of the chain, so it is applied before the upgrade
    // task rule and wraps it.
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new FeatureFlagRule(backdoor.getTestkit(),
                    Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())))
            .around(new ServiceDeskIndependantUpgradeTaskRule(backdoor, "AsyncUpgradeTaskAddOrganisationFieldToScreens"));
    @Fixture
    private static UserFixture admin = UserFixture.createUser().build();
    @Fixture
    private static UserFixture customer = UserFixture.createUser().build();
    @Fixture
    private static SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withUser(admin, ADMIN, AGENT)
            .withUser(customer, CUSTOMER).build();
    // Linked to the project but has no members.
    @Fixture
    private CustomerOrganizationFixture samsung = CustomerOrganizationFixture.newOrganization().name("Samsung")
            .project(project).build();
    // Linked to the project and has the customer as a member.
    @Fixture
    private CustomerOrganizationFixture uber = CustomerOrganizationFixture.newOrganization().name("Uber")
            .project(project).user(customer).build();
    // Has members but no project link, so every request that sets or adds its id is expected to
    // fail with "Invalid organization ids specified."
    @Fixture
    private CustomerOrganizationFixture apple = CustomerOrganizationFixture.newOrganization().name("apple")
            .user(customer).user(admin).build();
    // Instance fixture, so each test gets an issue whose organization field is empty, which every
    // update test checks first.
    @Fixture
    private CustomerRequestFixture request = CustomerRequestFixture.createRequest(customer, project)
            .withDescription("Oh Yeah : " + RandomStringUtils.randomAscii(450))
            .withSummary(RandomStringUtils.randomAscii(20))
            .build();
    private IssueClient issueClient = backdoor.issueClient().loginAs(admin.get().getUsername(), admin.get().getPassword());
    // Full field id such as "customfield_10500", used as the key for update operations, error
    // entries and reading the field back.
    private String ORGANIZATION_FIELD_ID;
    // Numeric part of the field id, for example 10500, which IssueFields.customField takes;
    // NumberUtils.toLong gives 0 if the rest is not a number.
    private long ORGANIZATION_FIELD_ID_AS_LONG;

    @Before
    public void setup()
    {
        ORGANIZATION_FIELD_ID = backdoor.organizationSetupClient().getCustomFieldId();
        ORGANIZATION_FIELD_ID_AS_LONG = NumberUtils.toLong(StringUtils.remove(ORGANIZATION_FIELD_ID, "customfield_"));
    }

    @Test
    public void createIssueWithCustomerOrganization()
    {
        IssueCreateResponse issueCreateResponse = issueClient.create(createRequestForIssueCreation(ImmutableList.of(samsung, uber)));
        assertThat(issueCreateResponse, notNullValue());
        assertIssueHasCustomerOrganizationsByName(issueCreateResponse.key, samsung.get().getName(), uber.get().getName());
    }

    @Test
    public void createIssueWithInvalidCustomerOrganization()
    {
        // Adding the unlinked organization makes the whole create fail with a general error, not a
        // field error.
        Response issueCreateResponse = issueClient.getResponse(createRequestForIssueCreation(ImmutableList.of(samsung, uber, apple)));
        assertInvalidOrganizationInRequest(issueCreateResponse);
    }

    @Test
    public void updateIssueWithCustomerOrganizations()
    {
        String issueKey = request.get().getIssueKey();
        // Each block below starts from the field state the previous block left, so the order is
        // needed.
        assertThat(getCustomerOrganizationsFromIssue(issueKey), empty());
        {
            issueClient.update(issueKey, createRequestForIssueEditArray(ImmutableList.of(samsung, uber), some("set")));
            assertIssueHasCustomerOrganizationsByName(issueKey, samsung.get().getName(), uber.get().getName());
        }
        {
            // One "remove" operation for the one id leaves only the first organization.
            issueClient.update(issueKey, createRequestForIssueEditNumber(ImmutableList.of(uber), "remove"));
            assertIssueHasCustomerOrganizationsByName(issueKey, samsung.get().getName());
        }
        {
            issueClient.update(issueKey, createRequestForIssueEditNumber(ImmutableList.of(uber), "add"));
            assertIssueHasCustomerOrganizationsByName(issueKey, samsung.get().getName(), uber.get().getName());
        }
        {
            // No operation, so the id list goes in the fields map and replaces the whole value:
            // two organizations become one.
            issueClient.update(issueKey, createRequestForIssueEditArray(ImmutableList.of(uber), none()));
            assertIssueHasCustomerOrganizationsByName(issueKey, uber.get().getName());
        }
        {
            // A "set" whose value is null clears the field.
            issueClient.update(issueKey, createRequestForIssueWithOperation(new FieldOperation("set", null)));
            assertThat(getCustomerOrganizationsFromIssue(issueKey), empty());
        }
    }

    @Test
    public void updateIssueWithInvalidCustomerOrganizations()
    {
        String issueKey = request.get().getIssueKey();
        assertThat(getCustomerOrganizationsFromIssue(issueKey), empty());
        {
            // edit issue with invalid organization
            Response updateResponse = issueClient.updateResponse(issueKey, createRequestForIssueEditArray(ImmutableList.of(samsung, apple), some("set")));
            assertInvalidOrganizationInRequest(updateResponse);
        }
        {
            // edit issue with added invalid organization
            Response updateResponse = issueClient.updateResponse(issueKey, createRequestForIssueEditNumber(ImmutableList.of(samsung, apple), "add"));
            assertInvalidOrganizationInRequest(updateResponse);
        }
        {
            // edit issue with removed invalid organization
            Response updateResponse = issueClient.updateResponse(issueKey, createRequestForIssueEditNumber(ImmutableList.of(uber, apple), "remove"));
            // Removing ids succeeds with 204 even though one of them belongs to the unlinked
            // organization, while set and add with that id are rejected.
            assertThat(updateResponse.statusCode, is(204));
        }
        {
            // edit issue with invalid organization
            Response updateResponse = issueClient.updateResponse(issueKey, createRequestForIssueEditArray(ImmutableList.of(samsung, uber, apple), none()));
            assertInvalidOrganizationInRequest(updateResponse);
        }
        {
            // The field is still empty, so none of the rejected requests stored anything, and the
            // remove on an empty field left it empty.
            assertThat(getCustomerOrganizationsFromIssue(issueKey), empty());
        }
    }

    @Test
    public void updateIssueWithInvalidCustomerOrganizationOperations()
    {
        // Each block shows which value shape each operation needs: "set" takes an array of
        // numbers, "add" and "remove" take a single number.
        String issueKey = this.request.get().getIssueKey();
        assertThat(getCustomerOrganizationsFromIssue(issueKey), empty());
        {
            // set single organization
            Response updateResponse = issueClient.updateResponse(issueKey, createRequestForIssueWithOperation(new FieldOperation("set", samsung.get().getOrgId())));
            assertOperationErrorInRequest(updateResponse, "Operation value must be an array");
        }
        {
            // set single organization name instead of an ID
            Response updateResponse = issueClient.updateResponse(issueKey, createRequestForIssueWithOperation(new FieldOperation("set", ImmutableList.of(samsung.get().getName()))));
            // The index in the message is the position of the first non-number element, here 0.
            assertOperationErrorInRequest(updateResponse, "Operation value must be a number at array index 0");
        }
        {
            // add organization as an organization name (not an ID)
            Response updateResponse = issueClient.updateResponse(issueKey, createRequestForIssueWithOperation(new FieldOperation("add", samsung.get().getName())));
            assertOperationErrorInRequest(updateResponse, "Operation value must be a number");
        }
        {
            // remove organization as an array of organization IDs (instead of a single ID)
            Response updateResponse = issueClient.updateResponse(issueKey, createRequestForIssueWithOperation(new FieldOperation("remove", ImmutableList.of(samsung.get().getOrgId()))));
            assertOperationErrorInRequest(updateResponse, "Operation value must be a number");
        }
        {
            assertThat(getCustomerOrganizationsFromIssue(issueKey), empty());
        }
    }

    @Test
    public void updateIssueWithUnknownCustomerOrganizationOperation()
    {
        String issueKey = request.get().getIssueKey();
        assertThat(getCustomerOrganizationsFromIssue(issueKey), empty());

        Response response = issueClient.updateResponse(issueKey, createRequestForIssueWithOperation(new FieldOperation("unknown", samsung.get().getOrgId())));
        assertThat(response.statusCode, is(400));
        assertThat(response.entity.errors.entrySet(), empty());
        // An unknown operation fills the general error list and leaves the per-field errors empty,
        // unlike the value-shape errors above.
        assertThat(response.entity.errorMessages, IsIterableContainingInOrder.contains("Field with id' " + ORGANIZATION_FIELD_ID + "' and name 'Organizations' does not support operation 'unknown' Supported operation(s) are: 'add,set,remove'"));

        assertThat(getCustomerOrganizationsFromIssue(issueKey), empty());
    }

    private IssueUpdateRequest createRequestForIssueCreation(Collection<CustomerOrganizationFixture> customerOrganizationFixtures)
    {
        // Uses the project's first issue type and random text, so only the organization value
        // differs between calls.
        return new IssueUpdateRequest()
                .fields(new IssueFields()
                        .project(ResourceRef.withKey(project.get().getProjectKey()))
                        .issueType(ResourceRef.withId(project.get().getIssueTypeResponses().get(0).getId()))
                        .summary(RandomStringUtils.randomAscii(54))
                        .description(RandomStringUtils.randomAscii(300))
                        .customField(ORGANIZATION_FIELD_ID_AS_LONG, customerOrganizationFixtures.stream().map(TestFixture::get).map(OrganizationSetupDataResponse::getOrgId).collect(Collectors.toList()))
                );
    }

    // With none() the ids go in the fields map, which replaces the value. With some(op) they go as
    // one update operation whose value is the whole id list, for example set [first id, second
    // id].
    private IssueUpdateRequest createRequestForIssueEditArray(Collection<CustomerOrganizationFixture> customerOrganizationFixtures, Option<String> customerOrganizationOperation)
    {
        IssueUpdateRequest issueUpdateRequest = new IssueUpdateRequest();
        List<Integer> orgIds = customerOrganizationFixtures.stream().map(TestFixture::get).map(OrganizationSetupDataResponse::getOrgId).collect(Collectors.toList());
        return customerOrganizationOperation.fold(
                () -> issueUpdateRequest.fields(new IssueFields().customField(ORGANIZATION_FIELD_ID_AS_LONG, orgIds)),
                operation -> issueUpdateRequest.update(ORGANIZATION_FIELD_ID, ImmutableList.of(new FieldOperation(operation, orgIds))));
    }

    private IssueUpdateRequest createRequestForIssueWithOperation(FieldOperation fieldOperation)
    {
        return new IssueUpdateRequest().update(ORGANIZATION_FIELD_ID, ImmutableList.of(fieldOperation));
    }

    private IssueUpdateRequest createRequestForIssueEditNumber(Collection<CustomerOrganizationFixture> customerOrganizationFixtures, String customerOrganizationOperation)
    {
        List<Integer> orgIds = customerOrganizationFixtures.stream().map(TestFixture::get).map(OrganizationSetupDataResponse::getOrgId).collect(Collectors.toList());
        // Builds one operation per id, each holding a single number, so [id A, id B] with "remove"
        // becomes two remove operations.
        return new IssueUpdateRequest().update(ORGANIZATION_FIELD_ID, orgIds.stream().map(id -> new FieldOperation(customerOrganizationOperation, id)).collect(Collectors.toList()));
    }

    private void assertIssueHasCustomerOrganizationsByName(String issueKey, String... expectedNames)
    {
        List<String> organizationNames = getCustomerOrganizationsFromIssue(issueKey).stream().map(CustomerOrganizationRestResponse::getName).collect(Collectors.toList());
        // containsInAnyOrder ignores order but fails on missing or extra names, so the field must
        // hold exactly these organizations.
        assertThat(organizationNames, containsInAnyOrder(expectedNames));
    }

    // Invalid organization ids give a 400 with only a general message and no per-field entry.
    private void assertInvalidOrganizationInRequest(Response response)
    {
        assertThat(response, notNullValue());
        assertThat(response.statusCode, is(400));
        assertThat(response.entity.errors.entrySet(), empty());
        assertThat(response.entity.errorMessages, IsIterableContainingInOrder.contains("Invalid organization ids specified."));
    }

    // Bad operation values give a 400 with the message filed under the organization field id and
    // no general messages.
    private void assertOperationErrorInRequest(Response response, String expectedError)
    {
        assertThat(response, notNullValue());
        assertThat(response.statusCode, is(400));
        assertThat(response.entity.errors, hasEntry(ORGANIZATION_FIELD_ID, expectedError));
        assertThat(response.entity.errorMessages, empty());
    }

    private List<CustomerOrganizationRestResponse> getCustomerOrganizationsFromIssue(String issueKey)
    {
        // Reads the field by its full id as a list of organization responses; the tests expect an
        // empty list for an issue with no organizations.
        return (List<CustomerOrganizationRestResponse>) issueClient.get(issueKey).fields.get(ORGANIZATION_FIELD_ID, CustomerOrganizationRestResponse.TYPE_REFERENCE_FOR_LIST());
    }
}

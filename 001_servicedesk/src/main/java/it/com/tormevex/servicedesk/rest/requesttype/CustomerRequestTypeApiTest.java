/*
 * Checks, against a running service desk, that moving an existing customer request to a different
 * request type through the backdoor client changes the issue's VpOrigin field. Static fixtures
 * supply an admin, a customer and an ITILV2 project, and an instance fixture supplies one request
 * raised by that customer. setup() must run before the test: it makes both backdoor clients act as
 * the admin and looks up the VpOrigin key once. The test then uses that key to read the field
 * before and after the update.
 */
package it.com.tormevex.servicedesk.rest.requesttype;

import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerRequestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.SDTemplateType;

import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.backdoor.CustomerRequestTypeBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.VpOriginBackdoorClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.OptionalInt;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.CoreMatchers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomerRequestTypeApiTest extends BaseServiceDeskIntegrationTest {

    @Fixture
    private static UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private static UserFixture customer = UserFixture.createUser().build();

    @Fixture
    private static SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withTemplate(SDTemplateType.ITILV2)
            .withUser(admin, new UserRole[]{UserRole.ADMIN, UserRole.AGENT})
            .build();

    /**
     * Instance field, so it is built for each test instance: a request raised by the customer in
     * the project, with a random 10-letter alphabetic summary.
     */
    @Fixture
    private CustomerRequestFixture request = CustomerRequestFixture
            .createRequest(customer, project)
            .withSummary(RandomStringUtils.randomAlphabetic(10))
            .build();

    private CustomerRequestTypeBackdoorClient customerRequestTypeBackdoorClient;
    /**
     * Key of the VpOrigin entry in an issue's fields map. setup() fills it, and the test uses it
     * for both reads.
     */
    private String vpOriginId;

    @Before
    public void setup() {
        customerRequestTypeBackdoorClient = backdoor.customerRequestTypeBackdoorClient();
        customerRequestTypeBackdoorClient.asUser(admin.get());

        final VpOriginBackdoorClient vpOriginBackdoorClient = backdoor.vpOriginBackdoorClient();
        vpOriginBackdoorClient.asUser(admin.get());
        this.vpOriginId = vpOriginBackdoorClient.getVpOriginId();
    }

    @Test
    public void update_issue_with_request_type_using_backdoor_public_p2_api_customer_request_type_object() {
        String issueKey = request.get().getIssueKey();

        Issue existingIssue = backdoor.issueClient().get(issueKey);
        Object originalVpOriginValue = existingIssue.fields.get(vpOriginId);

        // A null starting value would let the final not-equal check pass for any non-null result,
        // so the test could not show a change.
        assertThat("The VpOrigin value must not be null to begin", originalVpOriginValue, CoreMatchers.notNullValue());

        long originalRequestTypeField = request.get().getRequestTypeId();
        // Picks any request type of the project other than the request's current one; toIntExact
        // throws ArithmeticException for an id outside int range. For example, with type ids 10,
        // 11 and 12 and current type 11, the filter leaves 10 and 12 and findAny returns either
        // one; an empty result fails the next assertion.
        OptionalInt requestTypeId = project.get()
                .getRequestTypeResponses()
                .stream()
                .mapToLong(RequestTypeResponse::getId)
                .mapToInt(Math::toIntExact)
                .filter(id -> id != originalRequestTypeField)
                .findAny();

        assertThat("There is atleast one other request type can set", requestTypeId.isPresent(), is(true));

        Unit result = customerRequestTypeBackdoorClient.updateIssueWithRequestType(request.get()
                .getIssueId(), requestTypeId.getAsInt());

        // Unit.Unit() is the single Unit value, so this only checks that the call returned
        // normally with it.
        assertThat("Result should have returned successfully", result, is(Unit.Unit()));

        // Re-reads the issue instead of reusing existingIssue, because the update was made on the
        // server.
        Issue updatedIssue = backdoor.issueClient().get(issueKey);
        Object updatedVpOriginValue = updatedIssue.fields.get(vpOriginId);

        assertThat("The updated VpOrigin value must not be null", updatedVpOriginValue, CoreMatchers.notNullValue());
        // not(is(x)) compares with equals, so an unchanged stored value fails the test.
        assertThat("The updated VpOrigin value is not the same as original",
                updatedVpOriginValue,
                not(is(originalVpOriginValue)));

    }
}

/*
 * The admin user opens the fixture request in the agent issue view and confirms it starts with no
 * request participants. The admin then adds the customer through the participants field, whose id
 * is fetched separately through a REST client, and polls the page until the customer's username
 * appears among the participants.
 */
package it.com.tormevex.servicedesk.webdriver;

import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.agent.ViewIssue;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerRequestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Request Participants UI tests.
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class RequestParticipantsWebDriverTest extends BaseServiceDeskWebDriverTest
{
    /**
     * Used as the timeout for both polling waits in the test.
     */
    private static long TIMEOUT = 6000L;

    @Fixture
    private UserFixture ADMIN_USER = UserFixture.createUser().build();
    @Fixture
    private UserFixture CUSTOMER_USER = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture TEST_PROJECT = SDProjectFixture.createProject(ADMIN_USER)
            .withUser(ADMIN_USER, UserRole.ADMIN, UserRole.AGENT)
            .withUser(CUSTOMER_USER, UserRole.CUSTOMER)
            .build();

    @Fixture
    private CustomerRequestFixture TEST_REQUEST_1 = CustomerRequestFixture.createRequest(ADMIN_USER, TEST_PROJECT)
            .withSummary("RequestParticipantsWebDriverTest Issue 1")
            .withDescription("RequestParticipantsWebDriverTest Issue 1")
            .build();


    /**
     * These initializers run when the instance is constructed and read the fixture fields declared
     * above them.
     */
    private final RequestParticipantsClient requestParticipantsClient = new RequestParticipantsClient(environmentData());
    private final CustomerRequestDTO request = TEST_REQUEST_1.get();
    private final String customerUsername = CUSTOMER_USER.get().getUsername();

    @Test
    public void edit_request_participants()
    {
        ViewIssue viewIssuePage = login(ADMIN_USER, ViewIssue.class, request.getIssueKey());
        // Establishes the empty baseline, so the later contains check shows the participant was
        // added by this test.
        Poller.waitUntilTrue("Waiting for updated issue summary", Conditions.forSupplier(TIMEOUT, () -> viewIssuePage.getParticipants().isEmpty()));

        // The field id is fetched through the client because addParticipants needs it to locate
        // the participants field on the page.
        String fieldId = requestParticipantsClient.getRequestParticipantsFieldIdAsAdmin();
        viewIssuePage.addParticipants(fieldId, customerUsername);

        // The participant list updates asynchronously, so it is polled until the customer's
        // username appears or the timeout expires.
        Poller.waitUntilTrue("Waiting for participants to update", Conditions.forSupplier(TIMEOUT, () -> viewIssuePage.getParticipants().contains(customerUsername)));
    }
}

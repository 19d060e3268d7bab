/*
 * Integration tests for the customer request notification subscription REST calls. One project
 * with an admin, two customers and an agent is built once per class and kept in a static field.
 * Each test gets a fresh request raised by the first customer, switches the subscription client to
 * some user, and calls subscribe, unsubscribe or isSubscribed. It then checks the returned flag or
 * a FORBIDDEN status. The subscription feature flag is force-enabled before each test and
 * force-disabled after it, so every test starts with the feature on.
 */
package it.com.tormevex.servicedesk.rest.requestnotification;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.pocketknife.api.commons.result.Unit;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.client.requestnotification.NotificationSubscriptionClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static javax.ws.rs.core.Response.Status.FORBIDDEN;

public class NotificationSubscriptionResourceTest extends BaseServiceDeskIntegrationTest
{

    private static final UserWithRoles ADMIN_USER = UserWithRoles.jiraAdminUser();
    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    /**
     * A second customer in the same project who never raises a request here, so it is neither
     * reporter nor participant of any request the tests create.
     */
    private static final UserWithRoles CUSTOMER_USER2 = UserWithRoles.customerUser();
    private static final UserWithRoles AGENT_USER = UserWithRoles.agentUser();

    /**
     * Static because the static class-level setup assigns it; every test reads request types and
     * the portal from this one project.
     */
    private static ProjectResponse project;
    private NotificationSubscriptionClient notificationSubscriptionClient;

    @BeforeClass
    public static void setUpClass()
    {
        setUpProject();
    }

    @Before
    public void setUp()
    {
        createRequest();
        // A client is fetched per test, and each test sets its own credentials with as() before
        // calling it.
        notificationSubscriptionClient = backdoor.requestNotificationClient();
        enableFeatureFlag();
    }

    @After
    public void tearDown()
    {
        disableFeatureFlag();
    }

    @Test
    public void test_feature_flag()
    {
        // Given
        notificationSubscriptionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        // When
        disableFeatureFlag();
        // The Either carries the HTTP response on its left side when the call is refused and a
        // Unit on its right when it succeeds.
        final Either<ClientResponse, Unit> clientResponseUnitEither = notificationSubscriptionClient.subscribe(createRequest());

        // Then
        final ClientResponse clientResponse = clientResponseUnitEither.left().get();
        Assert.assertEquals("Feature flag is off", FORBIDDEN.getStatusCode(),clientResponse.getStatus());

        // Turns the flag back on inside the test; tearDown still disables it afterwards.
        enableFeatureFlag();
    }

    @Test
    public void test_subscribe()
    {
        //Given
        notificationSubscriptionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        //When
        String requestId = createRequest();
        // The result of subscribe is ignored here; success is judged only through the isSubscribed
        // lookup that follows.
        notificationSubscriptionClient.subscribe(requestId);
        Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(requestId);
        // right().get() throws if the lookup came back as a left error response, so a refused
        // lookup fails the test rather than reading as false.
        boolean isSubscribed = response.right().get();

        //Then
        Assert.assertTrue("User is subscribed to the request", isSubscribed);
    }

    @Test
    public void test_unsubscribe()
    {
        //Given
        notificationSubscriptionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        //When
        String requestId = createRequest();
        // Unsubscribing a fresh request the same customer reported must leave the lookup at false.
        notificationSubscriptionClient.unsubscribe(requestId);
        Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(requestId);
        boolean isSubscribed = response.right().get();

        //Then
        Assert.assertFalse("User is not subscribed to the request", isSubscribed);
    }

    @Test
    public void test_default_value_when_no_subscription()
    {
        //Given
        notificationSubscriptionClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        //When
        Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(createRequest());
        // Nothing was subscribed or unsubscribed, so this checks the value reported for a request
        // with no stored choice.
        boolean isSubscribed = response.right().get();

        //Then
        Assert.assertFalse("User is not subscribed to the request", isSubscribed);
    }
    
    /**
     * The request is raised by CUSTOMER_USER, so CUSTOMER_USER2 has no tie to it and must get
     * FORBIDDEN.
     */
    @Test
    public void test_another_user_who_isnt_a_customer_of_the_issue_cant_subscribe()
    {
        //Given
        notificationSubscriptionClient.as(CUSTOMER_USER2.getUsername(), Option.some(CUSTOMER_USER2.getPassword()));

        //When
        Either<ClientResponse, Unit> response = notificationSubscriptionClient.subscribe(createRequest());
        //Then
        Assert.assertEquals("The user can't access to the issue", FORBIDDEN.getStatusCode(), response.left().get().getStatus());
    }

    /**
     * Being an agent in the project is not enough; only people tied to the request may change its
     * notification setting.
     */
    @Test
    public void test_agent_cant_subscribe_if_he_isnt_a_customer_of_the_issue()
    {
        //Given
        notificationSubscriptionClient.as(AGENT_USER.getUsername(), Option.some(AGENT_USER.getPassword()));

        //When
        Either<ClientResponse, Unit> response = notificationSubscriptionClient.subscribe(createRequest());
        //Then
        Assert.assertEquals("Agent isn't reporter nor request participant so can't change notification settings", FORBIDDEN.getStatusCode(), response.left().get().getStatus());
    }

    private static void setUpProject()
    {
        // A random 10-character key gives each run its own project.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, CUSTOMER_USER2, AGENT_USER);

        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        // The backdoor creates the project and all four users with their roles in one call.
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        project = setupData.project(projectKey);
    }

    private String createRequest()
    {
        // Uses the first request type, so the setup must yield at least one or get(0) throws.
        RequestTypeResponse requestTypeResponse = project.getRequestTypeResponses().get(0);
        int portalId = project.getPortalId();

        // Always raised as CUSTOMER_USER, whatever user the test has switched the subscription
        // client to, which makes that customer the reporter.
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        // The request type id is narrowed to an int for the portal call, and an empty map leaves
        // all extra fields unset.
        Map request = customerRequestClient.createRequest(portalId, Long.valueOf(requestTypeResponse.getId()).intValue(), "Summary", Option.some("Description"), Maps.newHashMap());
        // The issue id from the create response is the id the subscription client expects.
        return (String) request.get("issueId");
    }

    private void enableFeatureFlag()
    {
        // Force-enables the feature for the whole instance, not just for this client or user.
        backdoor.sdFeatureControl().forceEnableSDFeature(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_NOTIFICATION_SUBSCRIPTION());
    }

    private void disableFeatureFlag()
    {
        backdoor.sdFeatureControl().forceDisableSDFeature(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_NOTIFICATION_SUBSCRIPTION());
    }
}

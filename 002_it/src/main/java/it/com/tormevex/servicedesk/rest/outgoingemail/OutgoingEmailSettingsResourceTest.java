/*
 * Integration tests for a REST resource that holds per-project outgoing email settings: the
 * default values, updating the email subject, and refusal for users who are not project admins.
 * Each test logs the shared static client in as a fixture user, reads the project id from the
 * project fixture, and calls the client. The client returns an Either whose left side is the raw
 * ClientResponse on failure and whose right side is the parsed settings. The helper methods assert
 * which side came back and unwrap it. Credentials are set on the one shared client, so every test
 * must call loginAsUser before its first request.
 */
package it.com.tormevex.servicedesk.rest.outgoingemail;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.outgoingemail.OutgoingEmailSettingsClient;
import it.com.tormevex.servicedesk.client.outgoingemail.OutgoingEmailSettingsResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class OutgoingEmailSettingsResourceTest extends BaseServiceDeskIntegrationTest
{
    // A class rule wraps the whole class rather than each test, and JUnit requires it to be a
    // public static field. It is given the backdoor and a one-element list naming the custom email
    // notifications flag.
    @ClassRule
    public static TestRule testRule = new ServiceDeskFeatureFlagRule(backdoor, Lists.newArrayList(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_SIMPLE_UI()));

    // Gets both ADMIN and AGENT roles in testProject below, so requests made as this user pass the
    // admin check.
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    // Gets only the AGENT role, which is what lets testResource__denies_non_project_admin expect
    // 403.
    @Fixture
    private UserFixture agent = UserFixture.createUser().build();

    // Field initializers run in textual order, so admin and agent must be declared above this
    // field; otherwise they would still be null when the builder reads them.
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .build();

    // Static because the static @BeforeClass method assigns it, so the login set by one test
    // carries over to the next.
    private static OutgoingEmailSettingsClient outgoingEmailSettingsClient;

    @BeforeClass
    public static void setup()
    {
        outgoingEmailSettingsClient = new OutgoingEmailSettingsClient(environmentData());
    }

    @Test
    public void testGetSettings__defaults_set_as_expected_for_project_without_stored_setting()
    {
        loginAsUser(admin);
        // The fixture's get() result must be cast to reach the project id.
        long projectId = ((ProjectResponse) testProject.get()).getProjectId();

        OutgoingEmailSettingsResponse settings = assertSuccessResponse(outgoingEmailSettingsClient.getSettings(projectId));

        // A fresh project has no stored subject, so the stored value is null while the built-in
        // template is reported separately.
        Assert.assertThat(settings.getEmailSubject(), CoreMatchers.is((String) null));
        Assert.assertThat(settings.getDefaultEmailSubject(), CoreMatchers.is("${issue.key} ${issue.summary}"));
    }

    @Test
    public void testSetEmailSubject__project_admin_can_update_setting()
    {
        loginAsUser(admin);
        long projectId = ((ProjectResponse) testProject.get()).getProjectId();

        OutgoingEmailSettingsResponse settings = assertSuccessResponse(outgoingEmailSettingsClient.setEmailSubject(projectId, "email subject"));
        Assert.assertThat(settings.getEmailSubject(), CoreMatchers.is("email subject"));

        // A second write checks that an existing value is overwritten, not only that a first value
        // is inserted.
        OutgoingEmailSettingsResponse settings1 = assertSuccessResponse(outgoingEmailSettingsClient.setEmailSubject(projectId, "updated email subject"));
        Assert.assertThat(settings1.getEmailSubject(), CoreMatchers.is("updated email subject"));
    }

    @Test
    public void testResource__denies_non_project_admin()
    {
        loginAsUser(agent);
        long projectId = ((ProjectResponse) testProject.get()).getProjectId();

        // Both the read and the write must be refused with 403.
        assertIsForbiddenResponse(outgoingEmailSettingsClient.getSettings(projectId));
        assertIsForbiddenResponse(outgoingEmailSettingsClient.setEmailSubject(projectId, "test email subject"));
    }

    // Uses the generated username and password from the fixture; the client takes the password
    // wrapped in an Option.
    private void loginAsUser(UserFixture userFixture)
    {
        UserResponse userResponse = (UserResponse) userFixture.get();
        outgoingEmailSettingsClient.as(userResponse.getUsername(), Option.some(userResponse.getPassword()));
    }

    private void assertIsForbiddenResponse(Either<ClientResponse, OutgoingEmailSettingsResponse> response)
    {
        // Asserting isLeft first means a success fails with this message instead of left().get()
        // throwing.
        Assert.assertTrue("Expected error forbidden response", response.isLeft());
        ClientResponse clientResponse = response.left().get();
        Assert.assertThat(clientResponse.getStatus(), CoreMatchers.is(403));
    }

    // Generic in the right-hand type, so it unwraps any client result and fails the test with a
    // message when the call returned the error side.
    private <T> T assertSuccessResponse(Either<ClientResponse, T> response)
    {
        Assert.assertTrue("Expected successful response", response.isRight());
        return response.right().get();
    }
}

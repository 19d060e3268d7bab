/*
 * Integration tests check that disabling or deleting a service desk project removes the
 * incoming-email mail server linked to it. Setup runs as the fixture admin. It creates an email
 * channel on the project's "Get IT help" request type through the backdoor, then keeps the
 * returned setting id and the mail server id that setting maps to. Each test asserts the id is
 * positive, changes the project, reads the id again and expects 0. Teardown cleans up by setting
 * id.
 */
package it.com.tormevex.servicedesk.rest.email;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.ProjectCreationClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.backdoor.IncomingEmailBackDoorClient;
import it.com.tormevex.servicedesk.backdoor.model.EmailChannelResponse;
import it.com.tormevex.servicedesk.rest.incomingEmail.IncomingEmailChannelRequest;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.core.Is.is;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class EmailCleanUpTest extends BaseServiceDeskIntegrationTest
{
    private static final String GET_IT_HELP_REQUEST_TYPE = "Get IT help";
    private static final String SUPPORT_EMAIL_USERNAME = "support";
    private static final String PROTOCOL = "imap";
    private static final String HOST = "localhost";
    private static final String PORT = "1234";

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, ADMIN, AGENT)
            .build();

    private ProjectResponse projectResponse;
    private String projectKey;
    /**
     * Setting id from the created channel; cleanup passes it back, and JUnit runs the After method
     * even when a test fails.
     */
    private long btfSettingId;
    /**
     * Positive while the server is active; each test overwrites it with the lookup made after
     * changing the project.
     */
    private long btfMailServerId;

    private IncomingEmailBackDoorClient incomingEmailBackDoorClient;

    @Before
    public void setup()
    {
        projectResponse = testProject.get();
        projectKey = projectResponse.getProjectKey();

        incomingEmailBackDoorClient = backdoor.incomingEmailBackdoorClient();
        incomingEmailBackDoorClient.asUser(admin.get());

        // Math.toIntExact throws ArithmeticException when the request type id does not fit in an
        // int, instead of silently truncating it.
        IncomingEmailChannelRequest emailChannel = new IncomingEmailChannelRequest(projectResponse.getProjectId(),
                Math.toIntExact(projectResponse.requestType(GET_IT_HELP_REQUEST_TYPE).getId()),
                SUPPORT_EMAIL_USERNAME,
                PROTOCOL,
                HOST,
                PORT,
                false);

        Either<ClientResponse, EmailChannelResponse> emailEither = incomingEmailBackDoorClient.addEmailChannel(emailChannel);
        // right().get() throws when the backdoor returns the left ClientResponse, so setup stops
        // before any test runs without a channel.
        btfSettingId = emailEither.right().get().getSettingId();

        btfMailServerId = incomingEmailBackDoorClient.getMailServerId(btfSettingId).right().get();
    }

    @After
    public void cleanup()
    {
        incomingEmailBackDoorClient.cleanUp(btfSettingId);
    }

    @Test
    public void EmailCleanUp_cleaning_up_on_disable_SD()
    {
        // Guards the precondition, so a later 0 can only come from the project change.
        assertThat("Mail server should be active ie. should have a non-zero id", btfMailServerId, greaterThan(0L));

        ProjectCreationClient projectCreationClient = new ProjectCreationClient(environmentData());
        projectCreationClient.asAdmin();
        projectCreationClient.disableForServiceDesk(projectKey);

        // Same setting id, looked up again; a result of 0 is what the assertion treats as the
        // server being removed.
        btfMailServerId = backdoor.incomingEmailBackdoorClient().getMailServerId(btfSettingId).right().get();
        assertThat("Mail server should be disabled ie. should have id 0", btfMailServerId, is(0L));
    }


    @Test
    public void EmailCleanUp_cleaning_up_on_deleting_SD()
    {
        assertThat("Mail server should be active ie. should have a non-zero id", btfMailServerId, greaterThan(0L));

        // Deleting the whole project should have the same effect on the mail server as disabling
        // the service desk.
        backdoor.project().deleteProject(projectKey);

        btfMailServerId = backdoor.incomingEmailBackdoorClient().getMailServerId(btfSettingId).right().get();
        assertThat("Project deleted, mail server should have id 0", btfMailServerId, is(0L));
    }
}

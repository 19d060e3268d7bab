/*
 * Drives the request type admin page in the browser as a project admin to add, edit, open fields
 * for and delete request types. Each test logs in through loginToRequestTypePage and acts on the
 * first table row, which it expects to be the request type it just added. One test links incoming
 * email to a new request type through a backdoor client, keeps the returned id in a field, and the
 * @After method removes that email setup when the field has been set.
 */
package it.com.tormevex.servicedesk.webdriver.requesttype;

import com.atlassian.servicedesk.agent.requesttype.RequestTypesPage;
import com.atlassian.servicedesk.agent.requesttype.restfultable.RequestTypeRestfulRow;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.backdoor.IncomingEmailBackDoorClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class RequestTypeTest extends BaseServiceDeskWebDriverTest
{

    /**
     * Static, so the same admin fixture backs both the project fixture and every login in this
     * class.
     */
    @Fixture
    private static UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin).withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    private Long dirtyHackButItsLikeItIsIncomingEmailid = null;

    private final IncomingEmailBackDoorClient incomingEmailBackDoorRestClient = backdoor.incomingEmailBackdoorClient();

    @Test public void addRequestType()
    {
        // The just-added request type is expected to be row 0 of the table.
        RequestTypeRestfulRow firstRow = loginToRequestTypePage().addRequestType("name", 1L, "description").getRestfulTable().getRows().get(0);

        assertThat("new created row should have the correct name", firstRow.getName(), is("name"));
        assertThat("new created row should have the correct description", firstRow.getDescription(), is("description"));
    }

    @Test public void updateRequestType()
    {
        // Edits row 0, then reads row 0 again from the table returned by update().
        RequestTypeRestfulRow updatedRow = loginToRequestTypePage()
                .addRequestType("toUpdate", 1L, "updatableDescription").getRestfulTable().getRows().get(0)
                .editRow().setDescription("newDescription").setName("newName").update().getRows().get(0);

        assertThat("new created row should have the correct name", updatedRow.getName(), is("newName"));
        assertThat("new created row should have the correct description", updatedRow.getDescription(), is("newDescription"));

    }

    @Test public void canEditRequestTypeFieldsOfNewRequestType()
    {
        // Passes as long as adding the type and opening its field editor raise no errors; it makes
        // no assertions.
        loginToRequestTypePage()
                .addRequestType("toDelete", 1L, "deletableDescription").getRestfulTable().getRows().get(0)
                .editFields();
    }

    @Test public void canDeleteRequestType()
    {
        List<RequestTypeRestfulRow> originalRows = loginToRequestTypePage()
                .addRequestType("toDelete", 1L, "deletableDescription").getRestfulTable().getRows();

        List<RequestTypeRestfulRow> newRows = originalRows
                .get(0).deleteRow().getRows();

        // For example, 3 rows before the delete should leave 2 afterwards.
        assertThat("there should be one less row after delete", originalRows.size()-1, is(newRows.size()));
    }


    @Test public void cannotDeleteEmailRequestType()
    {
        List<RequestTypeRestfulRow> originalRows = loginToRequestTypePage()
                .addRequestType("email", 1L, "emailDescription")
                .getRestfulTable().getRows();

        // This row's id is passed to the backdoor so the incoming email links to this exact
        // request type.
        int id = originalRows.get(0).getId();

        setUpEmail(id);

        // Logs in again to reload the page, so the table reflects the email setup made through the
        // backdoor.
        RequestTypeRestfulRow emailRow = loginToRequestTypePage().getRestfulTable().getRows().get(0);

        assertThat("email row has no mail badge", emailRow.hasEmailBadge(), is (true));

        // The delete action is expected to be disabled for an email-linked type, so the row count
        // must not change.
        List<RequestTypeRestfulRow> rowsAfter = emailRow.tryDeleteWhenDisabled().getRows();
        assertThat("no rows where deleted", originalRows.size(), is(rowsAfter.size()));
    }

    private void setUpEmail(int id)
    {
        // A Right holds the id of the created email setup, and a Left holds the failed
        // ClientResponse.
        Either<ClientResponse, Long> clientResponseLongEither = incomingEmailBackDoorRestClient.as(admin.get().getUsername()).setUp(testProject.get().getProjectId(), id);
        assertThat("why is this fecking backdoor not working, damm backdoors are K-rap", clientResponseLongEither.isRight(), is(true));
        // Read only after the assertion above has confirmed a Right, then kept so the @After
        // method can clean it up.
        dirtyHackButItsLikeItIsIncomingEmailid  = clientResponseLongEither.right().get();
    }

    @After
    public void dirtyUglyWayToFixItButItIsNowWhatItIs()
    {
        // remove the incoming email set up by setUpEmail, if any
        if (dirtyHackButItsLikeItIsIncomingEmailid != null)
        {
            // Only runs when setUpEmail stored an id, so tests that never set up email skip the
            // backdoor call.
            incomingEmailBackDoorRestClient.cleanUp(dirtyHackButItsLikeItIsIncomingEmailid);
        }

    }


    /**
     * Logs in as the admin and opens the request types page for the test project's key.
     */
    private RequestTypesPage loginToRequestTypePage() {
        return login(admin.get().getUsername(), admin.get().getPassword(), RequestTypesPage.class, testProject.get().getProjectKey());
    }
}

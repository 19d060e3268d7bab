/*
 * Runs browser tests on a Service Desk project's request types page: adding, renaming, opening the
 * field editor for and deleting a request type. It also checks that a request type linked to
 * incoming email shows a mail badge and cannot be deleted. Every test starts with
 * loginToRequestTypePage as the admin fixture user and reads the new request type from row 0 of
 * the restful table. The backdoor client is built before each test. setUpEmail records the created
 * email id, and the @After method removes it when present.
 */
package it.com.tormevex.servicedesk.webdriver.requesttype;

import com.atlassian.fugue.Either;
import com.atlassian.servicedesk.agent.requesttype.RequestTypesPage;
import com.atlassian.servicedesk.agent.requesttype.restfultable.RequestTypeRestfulRow;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.backdoor.IncomingEmailBackDoorRestClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class RequestTypeTest extends BaseServiceDeskWebDriverTest
{
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin).withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    private Long dirtyHackButItsLikeItIsIncomingEmailid = null;

    private IncomingEmailBackDoorRestClient incomingEmailBackDoorRestClient;

    @Before
    public void before()
    {
        // Built before each test against the running product's base URL.
        incomingEmailBackDoorRestClient = new IncomingEmailBackDoorRestClient(product.getProductInstance().getBaseUrl());
    }


    @Test
    public void addRequestType()
    {
        RequestTypesPage requestTypesPage = loginToRequestTypePage();

        RequestTypesPage afterPageLoad = requestTypesPage.
                addRequestType("name", 1L, "description");

        // The just-added request type is expected as the first row.
        RequestTypeRestfulRow firstRow = afterPageLoad.getRestfulTable().getRows().get(0);

        MatcherAssert.assertThat("new created row should have the correct name", firstRow.getName(), Is.is("name"));
        MatcherAssert.assertThat("new created row should have the correct description", firstRow.getDescription(), Is.is("description"));
    }

    @Test
    public void updateRequestType()
    {
        RequestTypesPage requestTypesPage = loginToRequestTypePage();

        RequestTypesPage requestTypesPageWithData = requestTypesPage.addRequestType("toUpdate", 1L, "updatableDescription");
        RequestTypeRestfulRow rowToUpdate = requestTypesPageWithData.getRestfulTable().getRows().get(0);

        // update() returns the table, and the first row is read from it afresh instead of reusing
        // rowToUpdate.
        RequestTypeRestfulRow updatedRow = rowToUpdate
                .editRow()
                .setDescription("newDescription")
                .setName("newName")
                .update()
                .getRows().get(0);

        MatcherAssert.assertThat("new created row should have the correct name", updatedRow.getName(), Is.is("newName"));
        MatcherAssert.assertThat("new created row should have the correct description", updatedRow.getDescription(), Is.is("newDescription"));
    }

    @Test
    public void canEditRequestTypeFieldsOfNewRequestType()
    {
        RequestTypesPage requestTypesPage = loginToRequestTypePage();
        RequestTypesPage requestTypesPageWithData = requestTypesPage.addRequestType("toDelete", 1L, "deletableDescription");

        RequestTypeRestfulRow row = requestTypesPageWithData.getRestfulTable().getRows().get(0);
        // The test passes as long as opening the field editor does not throw; nothing is asserted.
        row.editFields();
        // Should not throw an error
    }

    @Test
    public void canDeleteRequestType()
    {
        RequestTypesPage requestTypesPage = loginToRequestTypePage();
        RequestTypesPage requestTypesPageWithData = requestTypesPage.addRequestType("toDelete", 1L, "deletableDescription");
        List<RequestTypeRestfulRow> originalRows = requestTypesPageWithData.getRestfulTable().getRows();

        RequestTypeRestfulRow rowToDelete = originalRows.get(0);
        // deleteRow() returns the table, so the row count after deletion comes from the updated
        // table.
        List<RequestTypeRestfulRow> rowsAfter = rowToDelete.deleteRow().getRows();

        MatcherAssert.assertThat("there should be one less row after delete", originalRows.size() - 1, Is.is(rowsAfter.size()));
    }

    @Test
    public void cannotDeleteEmailRequestType()
    {
        RequestTypesPage requestTypesPage = loginToRequestTypePage();
        RequestTypesPage requestTypesPageWithData = requestTypesPage.addRequestType("email", 1L, "emailDescription");
        List<RequestTypeRestfulRow> originalRows = requestTypesPageWithData.getRestfulTable().getRows();

        RequestTypeRestfulRow emailRequestTypeRow = originalRows.get(0);

        int id = emailRequestTypeRow.getId();
        // Links incoming email to this request type through the backdoor, outside the browser.
        setUpEmail(id);

        // Logging in again reloads the page, so the row reflects the email link made through the
        // backdoor.
        requestTypesPage = loginToRequestTypePage();

        emailRequestTypeRow = requestTypesPage.getRestfulTable().getRows().get(0);

        MatcherAssert.assertThat("email row has no mail badge", emailRequestTypeRow.hasEmailBadge(), Is.is(true));

        // The delete attempt goes through the disabled-delete path and returns the table, whose
        // row count must be unchanged.
        List<RequestTypeRestfulRow> rowsAfter = emailRequestTypeRow.tryDeleteWhenDisabled().getRows();

        MatcherAssert.assertThat("no rows where deleted", originalRows.size(), Is.is(rowsAfter.size()));
    }

    private void setUpEmail(int id)
    {
        // Either holds the new email id on the right side on success, or the raw ClientResponse on
        // the left side on failure.
        Either<ClientResponse, Long> clientResponseLongEither = incomingEmailBackDoorRestClient
                .as(admin.get().getUsername())
                .setUp(testProject.get().getProjectId(), id);

        // Asserts the right side first, so the right().get() below only runs on success.
        MatcherAssert.assertThat("why is this fecking backdoor not working, damm backdoors are K-rap", clientResponseLongEither.isRight(), Is.is(true));
        // Stored so the @After method can remove the email setup even if a later assertion fails.
        dirtyHackButItsLikeItIsIncomingEmailid = clientResponseLongEither.right().get();
    }

    @After
    public void dirtyUglyWayToFixItButItIsNowWhatItIs()
    {
        // Cleanup only runs when setUpEmail stored an id.
        if (dirtyHackButItsLikeItIsIncomingEmailid!=null)
            incomingEmailBackDoorRestClient.cleanUp(dirtyHackButItsLikeItIsIncomingEmailid);
    }

    private RequestTypesPage loginToRequestTypePage()
    {
        return login(admin.get().getUsername(), admin.get().getPassword(), RequestTypesPage.class, testProject.get().getProjectKey());
    }
}

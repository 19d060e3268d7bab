/*
 * WebDriver test that drives the request type admin page of a fresh project as an admin, one step
 * after another, against a single RequestTypesPage object. It adds two groups and puts a new
 * request type in the first. It adds the same request type to the second group through the search
 * dropdown, then renames and deletes that group. Last, it creates two request types among the
 * hidden ones and moves one of them into a group. The page methods return page objects for
 * chaining, so each step acts on whatever the step before left open. Later assertions therefore
 * depend on the groups and rows that earlier steps created.
 */
package it.com.tormevex.servicedesk.webdriver.requesttype.groups;

import com.atlassian.servicedesk.agent.requesttype.RequestTypesPage;
import com.atlassian.servicedesk.agent.requesttype.restfultable.RequestTypeRestfulRow;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class RequestTypeGroupTest extends BaseServiceDeskWebDriverTest {
    /**
     * Sidebar positions of the two added groups: the assertions expect three groups after both are
     * added, with the new ones at positions 1 and 2, so position 0 holds the group that was
     * already there.
     */
    public static final int GROUP_ONE = 1;
    public static final int GROUP_TWO = 2;
    public static final String REQUEST_TYPE_NAME = "Test 1";
    public static final String NEW_GROUP_NAME = "New group name";
    public static final String GROUP_ONE_NAME = "Group 1";
    public static final String GROUP_TWO_NAME = "Group 2";
    /**
     * Issue type id given to every request type this test creates.
     */
    public static final long ISSUE_TYPE_ID = 1l;
    public static final String REQUEST_TYPE_DESCRIPTION = "Test rt";
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    /**
     * The admin is given both ADMIN and AGENT roles in the project, and the same user logs in
     * through loginToRequestTypePage.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    @Test
    public void requestTypeGroups_can_add_edit_and_delete_request_type_groups_and_add_existing_request_types_and_add_hidden_request_types() {
        String projectKey = testProject.get().getProjectKey();

        // Each addGroup returns a page whose sidebar is used for the next addition, so the chain
        // ends on the page after Group 2 exists.
        RequestTypesPage rtPage = loginToRequestTypePage()
                .getSidebar()
                .openAddGroupDialog()
                .addGroup(GROUP_ONE_NAME, projectKey)
                .getSidebar()
                .openAddGroupDialog()
                .addGroup(GROUP_TWO_NAME, projectKey);

        // Three is the one existing group plus the two just added.
        assertThat("There are now three groups General, Group 1 and Group 2", rtPage.getSidebar().getNumberOfGroups(), is(3));
        assertThat("First added group is Group 1", rtPage.getSidebar().getGroupName(GROUP_ONE), is(GROUP_ONE_NAME));
        assertThat("Second added group is Group 2", rtPage.getSidebar().getGroupName(GROUP_TWO), is(GROUP_TWO_NAME));

        // Group 1 is empty before this step, so row 0 after adding is the new request type, and
        // its id is kept so it can be recognised in Group 2 later.
        RequestTypeRestfulRow newRequestType = rtPage
                .getSidebar()
                .goToGroupByIndex(1, projectKey)
                .addRequestType(REQUEST_TYPE_NAME, ISSUE_TYPE_ID, REQUEST_TYPE_DESCRIPTION)
                .getRestfulTable()
                .getRows().get(0);
        int requestTypeId = newRequestType.getId();

        assertThat("Should be able to add new request type to new group", rtPage.getRestfulTable().getRows().size(), is(1));
        assertRequestTypeIsCorrect(rtPage.getRestfulTable().getRows().get(0), REQUEST_TYPE_NAME, REQUEST_TYPE_DESCRIPTION);

        // Group 2 starts with no rows, so after the search-and-add, row 0 must be the same request
        // type, which the id comparison below checks.
        rtPage.getSidebar()
                .goToGroupByIndex(GROUP_TWO, projectKey)
                .expandAddExistingRequestTypeDropdown()
                .addExistingRequestTypeBySearch(REQUEST_TYPE_NAME, projectKey);

        assertThat("Should be able to add existing request type to group through existing request type dropdown", rtPage.getRestfulTable().getRows().get(0).getId(), is(requestTypeId));

        // The rename applies to the group now open, Group 2, which is why the sidebar entry at
        // GROUP_TWO is expected to show the new name.
        rtPage.getGroupNameEditor().editGroupName(NEW_GROUP_NAME, projectKey);

        assertThat("Should be able to edit request type group name with inline edit", rtPage.getGroupNameEditor().getGroupName(), is(NEW_GROUP_NAME));

        assertThat("Sidebar group name is also updated", rtPage.getSidebar().getGroupName(GROUP_TWO), is(NEW_GROUP_NAME));

        // After this delete two groups remain, and Group 1 keeps its sidebar position 1.
        rtPage.getSidebar().deleteGroup(GROUP_TWO, projectKey, product);

        assertThat("Deleting a request type group should lower the total number of groups by 1", rtPage.getSidebar().getNumberOfGroups(), is(2));
        assertThat("Group 1 should still exist", rtPage.getSidebar().getGroupName(GROUP_ONE), is(GROUP_ONE_NAME));

        // Two request types are created among the hidden ones, and the first table row is then
        // moved into the group at sidebar position 1. That leaves one hidden row, and the badge is
        // expected to read "1".
        rtPage.getSidebar()
                .goToHiddenRequestTypes(projectKey)
                .addRequestType("Hidden", ISSUE_TYPE_ID, "This RT should be hidden")
                .addRequestType("Not hidden", ISSUE_TYPE_ID, "Move me to another group")
                .getRestfulTable()
                .getRows().get(0).editGroups()
                .toggleGroupByIndex(1, projectKey);

        assertThat("Should be able to move request type groups with edit groups dialog", rtPage.getRestfulTable().getRows().size(), is(1));
        assertThat("Hidden request types badge should show correct number of hidden request types", rtPage.getSidebar().getHiddenBadgeCountAsString(), is("1"));
    }

    private void assertRequestTypeIsCorrect(RequestTypeRestfulRow row, String requestTypeName, String requestTypeDescription) {
        assertThat("Request type added should have correct name", row.getName(), is(requestTypeName));
        assertThat("Request type added should have correct description", row.getDescription(), is(requestTypeDescription));
    }

    /**
     * Logs in as the fixture admin and opens the request type page of the fixture project.
     */
    private RequestTypesPage loginToRequestTypePage() {
        return login(admin.get().getUsername(), admin.get().getPassword(), RequestTypesPage.class, testProject.get().getProjectKey());
    }
}

/*
 * Drives the agent request type configuration page in a browser through one long scenario on a
 * fresh service desk project whose admin is also an agent. It creates two groups and adds a new
 * request type to the first. It attaches that same request type to the second group through the
 * existing-type search, then renames and deletes the second group. Finally it creates two types
 * under the hidden list and moves one into the first group. Every step reuses one page object, so
 * later assertions depend on the sidebar order and table contents left by earlier steps.
 */
package it.com.tormevex.servicedesk.webdriver.requesttype.groups;

import com.atlassian.servicedesk.agent.requesttype.RequestTypesPage;
import com.atlassian.servicedesk.agent.requesttype.restfultable.RequestTypeRestfulRow;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.junit.Test;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

public class RequestTypeGroupTest extends BaseServiceDeskWebDriverTest {
    /**
     * These are sidebar positions, not ids: the count assertion shows General listed ahead of the
     * added groups, so Group 1 and Group 2 sit at positions 1 and 2.
     */
    public static final int GROUP_ONE = 1;
    public static final int GROUP_TWO = 2;
    public static final String REQUEST_TYPE_NAME = "Test 1";
    public static final String NEW_GROUP_NAME = "New group name";
    public static final String GROUP_ONE_NAME = "Group 1";
    public static final String GROUP_TWO_NAME = "Group 2";
    /**
     * Used as the issue type for every request type created in this test.
     */
    public static final long ISSUE_TYPE_ID = 1L;
    public static final String REQUEST_TYPE_DESCRIPTION = "Test rt";

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    /**
     * The same admin user owns the project, holds both admin and agent roles in it, and is the one
     * who logs into the page.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, ADMIN, AGENT)
            .build();

    @Test
    public void requestTypeGroups_can_add_edit_and_delete_request_type_groups_and_add_existing_request_types_and_add_hidden_request_types() {
        String projectKey = testProject.get().getProjectKey();

        // Each addGroup call returns the page again, so the chain adds Group 1 and then Group 2
        // and leaves requestTypesPage showing the updated sidebar.
        RequestTypesPage requestTypesPage = loginToRequestTypePage()
                .getSidebar()
                .openAddGroupDialog()
                .addGroup(GROUP_ONE_NAME, projectKey)
                .getSidebar()
                .openAddGroupDialog()
                .addGroup(GROUP_TWO_NAME, projectKey);

        assertThat("There are now three groups General, Group 1 and Group 2", requestTypesPage.getSidebar().getNumberOfGroups(), is(3));
        assertThat("First added group is Group 1", requestTypesPage.getSidebar().getGroupName(1), is(GROUP_ONE_NAME));
        assertThat("Second added group is Group 2", requestTypesPage.getSidebar().getGroupName(2), is(GROUP_TWO_NAME));


        // Group 1 is empty before this add, so row 0 is the request type just created. Its id is
        // kept to check that the later add-existing step links this same request type rather than
        // a different one.
        int requestTypeId = requestTypesPage.getSidebar()
                .goToGroupByIndex(GROUP_ONE, projectKey)
                .addRequestType(REQUEST_TYPE_NAME, ISSUE_TYPE_ID, REQUEST_TYPE_DESCRIPTION)
                .getRestfulTable()
                .getRows()
                .get(0)
                .getId();

        assertThat("Should be able to add new request type to new group", requestTypesPage.getRestfulTable().getRows().size(), is(1));
        assertRequestTypeIsCorrect(requestTypesPage.getRestfulTable().getRows().get(0), REQUEST_TYPE_NAME, REQUEST_TYPE_DESCRIPTION);

        // Group 2 has no request types yet, so after the search-based add its first row should
        // carry the id captured above.
        requestTypesPage
            .getSidebar()
            .goToGroupByIndex(GROUP_TWO, projectKey)
            .expandAddExistingRequestTypeDropdown()
            .addExistingRequestTypeBySearch(REQUEST_TYPE_NAME, projectKey);

        assertThat("Should be able to add existing request type to group through existing request type dropdown", requestTypesPage.getRestfulTable().getRows().get(0).getId(), is(requestTypeId));

        // The inline editor works on the group currently open, which is Group 2 after the previous
        // step, so the sidebar entry at position 2 must change too.
        requestTypesPage
                .getGroupNameEditor()
                .editGroupName(NEW_GROUP_NAME, projectKey);

        assertThat("Should be able to edit request type group name with inline edit", requestTypesPage.getGroupNameEditor().getGroupName(), is(NEW_GROUP_NAME));
        assertThat("Sidebar group name is also updated", requestTypesPage.getSidebar().getGroupName(GROUP_TWO), is(NEW_GROUP_NAME));

        // there are currently 3 groups (General, Group 1, New groupname).
        requestTypesPage.getSidebar()
                .deleteGroup(GROUP_TWO, projectKey, product);

        // With Group 2 deleted, only General and Group 1 remain, and position 1 must still resolve
        // to Group 1's original name.
        assertThat("Deleting a request type group should lower the total number of groups by 1", requestTypesPage.getSidebar().getNumberOfGroups(), is(2));
        assertThat("Group 1 should still exist", requestTypesPage.getSidebar().getGroupName(GROUP_ONE), is(GROUP_ONE_NAME));

        // Both new request types start in the hidden list. Row 0 of that list is then given Group
        // 1 through the edit groups dialog, which takes it out of the hidden list. That leaves one
        // row and a badge reading the string "1".
        requestTypesPage.getSidebar()
                .goToHiddenRequestTypes(projectKey)
                .addRequestType("Hidden", ISSUE_TYPE_ID, "This RT should be hidden")
                .addRequestType("Not hidden", ISSUE_TYPE_ID, "Move me to another group")
                .getRestfulTable()
                .getRows()
                .get(0)
                .editGroups()
                .toggleGroupByIndex(GROUP_ONE, projectKey);
        assertThat("Should be able to move request type groups with edit groups dialog", requestTypesPage.getRestfulTable().getRows().size(), is(1));
        assertThat("Hidden request types badge should show correct number of hidden request types", requestTypesPage.getSidebar().getHiddenBadgeCountAsString(), is("1"));
    }

    /**
     * Compares a table row's visible name and description with the expected values.
     */
    private void assertRequestTypeIsCorrect(RequestTypeRestfulRow row, String rtName, String description) {
        assertThat("Request type added should have correct name", row.getName(), is(rtName));
        assertThat("Request type added should have correct description", row.getDescription(), is(description));
    }

    /**
     * Logs in with the fixture admin's credentials and binds the request types page of the fixture
     * project.
     */
    private RequestTypesPage loginToRequestTypePage(){
        return login(admin.get().getUsername(), admin.get().getPassword(), RequestTypesPage.class, testProject.get().getProjectKey());
    }
}

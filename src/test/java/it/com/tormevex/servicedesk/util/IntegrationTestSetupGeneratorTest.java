/*
 * Checks the data IntegrationTestSetupGenerator builds for the backdoor. It covers where users go
 * depending on their roles, the project made from a given key, and the keys generated for service
 * desks made for a test alone.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup.ProjectSetup;
import com.atlassian.servicedesk.test.data.model.User;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.*;

/** The data a test asks the backdoor to create, as IntegrationTestSetupGenerator builds it. */
public class IntegrationTestSetupGeneratorTest
{
    /**
     * Reduces users to their usernames so the lists can be compared in order.
     */
    private static List<String> names(List<UserWithRoles> users)
    {
        return users.stream().map(User::getUsername).collect(Collectors.toList());
    }

    @Test
    public void usersWithRolesJoinTheProjectAndUsersWithoutRolesAreCreatedAlone()
    {
        List<UserWithRoles> users = Arrays.asList(new UserWithRoles("agent", UserRole.AGENT), new UserWithRoles("plain"));

        // Given a key, there is one project whose key and name are both that key. The agent joins
        // the project, and the role-less user sits at the top level.
        IntegrationTestSetup withProject = IntegrationTestSetupGenerator.baseTestSetup("KEY", users).buildData();
        ProjectSetup project = withProject.getProjects().get(0);
        assertEquals(Arrays.asList("KEY", "KEY", 1), Arrays.asList(project.getKey(), project.getName(), withProject.getProjects().size()));
        assertEquals(Collections.singletonList("agent"), names(project.getUsers()));
        assertEquals(Collections.singletonList("plain"), names(withProject.getUsers()));

        // Without a key no project is made, and only the role-less user appears among the users.
        IntegrationTestSetup usersOnly = IntegrationTestSetupGenerator.baseTestSetup(users).buildData();
        assertEquals(Collections.singletonList("plain"), names(usersOnly.getUsers()));
        assertTrue(usersOnly.getProjects().isEmpty());
    }

    @Test
    public void aServiceDeskOfItsOwnHasANewKeyOfTenCapitalsAndItsUsers()
    {
        IntegrationTestSetup setup = IntegrationTestSetupGenerator.aServiceDeskWithAnUnlicensedUser().buildData();
        ProjectSetup project = setup.getProjects().get(0);
        // The key must be ten capital letters; the failure message shows the key when it does not
        // match.
        assertTrue(project.getKey(), project.getKey().matches("[A-Z]{10}"));
        UserWithRoles waldo = project.getUsers().get(0);
        // The one project user, waldo, has waldo as password, only the jira-users group and only
        // the CUSTOMER role.
        assertEquals(Arrays.asList("waldo", "waldo", Collections.singleton("jira-users"), Collections.singleton(UserRole.CUSTOMER)),
                Arrays.asList(waldo.getUsername(), waldo.getPassword(), waldo.getGroups(), waldo.getRoles()));

        List<ProjectSetup> two = IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser().buildData().getProjects();
        // Two desks in one setup get different keys.
        assertNotEquals(two.get(0).getKey(), two.get(1).getKey());
    }
}

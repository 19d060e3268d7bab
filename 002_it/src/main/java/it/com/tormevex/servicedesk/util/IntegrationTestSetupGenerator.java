/*
 * Builds TestDataContext objects that describe projects and users for service desk integration
 * tests, using a fluent builder. The builder creates or extends a project, adds users with
 * password, email, groups, roles and full name, and closes each user with endUser. Most factories
 * generate a random ten-letter upper-case key with getRandomString, so each call gets a new
 * project. The factories first create the project through baseTestSetup or
 * baseTestSetupWithProjectType, then call extendProject with the same key to add users. That key
 * must match exactly, or the users will not attach to the project.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.servicedesk.test.data.builder.ProjectNode;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.builder.impl.TestDataContextImpl;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.util.SDTemplateType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;

public class IntegrationTestSetupGenerator {
    /**
     * Length of generated project keys. For example, getRandomString(10) might return
     * "QWERTYUIOP". Keys come from 26^10 combinations, so two calls produce the same key only by
     * chance.
     */
    public final static int PROJECT_KEY_MAX_LENGTH = 10;


    /**
     * JIRA_USER_ACCESS gives membership of jira-users only. The wider set adds the developer and
     * administrator groups, and the ashton factories below assign it.
     */
    public static final Set<String> JIRA_USER_ACCESS = new HashSet<String>(Arrays.asList("jira-users"));
    public static final Set<String> JIRA_USER_DEV_ADMIN_ACCESS = new HashSet<String>(Arrays.asList("jira-users", "jira-developers", "jira-administrators"));

    /**
     * @return TestDataContext with the requested project and no user.
     */
    public static TestDataContext baseTestSetup(String projectKey, String projectName) {
        TestDataContext testContext = new TestDataContextImpl();
        // The node returned by createProject is used only to set the name. The method returns the
        // context itself, so callers can later reach the project through
        // extendProject(projectKey).
        testContext.createProject(projectKey).name(projectName);
        return testContext;
    }

    /**
     * Uses two passes. Users with at least one role join the project in the first loop; users with
     * an empty role set are created on the context in the second loop, not tied to the project.
     * The key doubles as the project name. An empty collection gives just the project.
     */
    public static TestDataContext baseTestSetup(String projectKey, Collection<UserWithRoles> users) {
        TestDataContext testContext = new TestDataContextImpl();
        ProjectNode projectNode = testContext.createProject(projectKey)
                .name(projectKey);
        for (UserWithRoles user : users) {
            if (!user.getRoles().isEmpty()) {
                // withUser returns the project node, which is reassigned so that the next user is
                // added to the same chain.
                projectNode = projectNode.withUser(user);
            }
        }
        // endProject hands back the context, so the users without roles can be created on it
        // afterwards.
        testContext = projectNode.endProject();
        for (UserWithRoles user : users) {
            if (user.getRoles().isEmpty()) {
                testContext = testContext.createUser(user);
            }
        }
        return projectNode.endProject();
    }

    /**
     * Creates only the users whose role set is empty. Users with roles are skipped, since no
     * project exists here to hold them. An empty collection returns an empty context.
     */
    public static TestDataContext baseTestSetup(Collection<UserWithRoles> users) {
        TestDataContext testContext = new TestDataContextImpl();
        for (UserWithRoles user : users) {
            if (user.getRoles().isEmpty()) {
                testContext = testContext.createUser(user);
            }
        }
        return testContext;
    }

    /**
     * @return TestDataContext with the requested project of the given template type and no user.
     */
    public static TestDataContext baseTestSetupWithProjectType(String projectKey, String projectName, SDTemplateType templateType) {
        TestDataContext testContext = new TestDataContextImpl();
        // Same as baseTestSetup(String, String), except that the template type is passed to
        // createProject.
        testContext.createProject(projectKey, templateType).name(projectName);
        return testContext;
    }

    /**
     * Simplest for IntTests unless you need Project or User modifications, in that case use baseTestSetup()
     */
    public static TestDataContext getSimplestSetupForIntegrationTest(String projectKey) {
        // The project key also serves as the project name.
        TestDataContext testContext = baseTestSetup(projectKey, projectKey);

        // Patricia gets both the ADMIN and AGENT roles, Ashton only AGENT, and Waldo CUSTOMER. No
        // groups are set for any of them in this chain.
        testContext.extendProject(projectKey)
                .withUser("patricia")
                .password("patricia")
                .email("patricia@example.com")
                .role(UserRole.ADMIN)
                .role(UserRole.AGENT)
                .fullName(DefaultTestData.PATRICIA_FULL_NAME)
                .endUser()
                .withUser("ashton")
                .password("ashton")
                .email("ashton@example.com")
                .role(UserRole.AGENT)
                .fullName(DefaultTestData.ASHTON_FULL_NAME)
                .endUser()
                .withUser("waldo")
                .password("waldo")
                .email("waldo@example.com")
                .role(UserRole.CUSTOMER)
                .fullName(DefaultTestData.WALDO_FULL_NAME)
                .endUser();

        return testContext;
    }

    public static TestDataContext getSimplestSetupForIntegrationTest() {
        // Uses the fixed key "ONE", unlike the random-key factories. Every call therefore targets
        // the same project key.
        return getSimplestSetupForIntegrationTest(DefaultTestData.ONE_KEY);
    }

    /**
     * Helper method which setup jira data with one project and an admin as the only user with access to the project
     */
    public static TestDataContext aServiceDeskWithAdminUser() {
        // The random key is used as both the key and the name. This method adds no user itself.
        String projectKey = getRandomString(PROJECT_KEY_MAX_LENGTH);

        TestDataContext testContext = baseTestSetup(projectKey, projectKey);
        return testContext;
    }

    public static TestDataContext twoServiceDesksWithAdminUser() {
        // Builds two projects in one context, each named after its own key, with no users added.
        TestDataContext testContext = new TestDataContextImpl();

        // The two keys are drawn independently, so their projects are distinct unless both draws
        // happen to match.
        String projectKeyOne = getRandomString(PROJECT_KEY_MAX_LENGTH);
        testContext.createProject(projectKeyOne).name(projectKeyOne);

        String projectKeyTwo = getRandomString(PROJECT_KEY_MAX_LENGTH);
        testContext.createProject(projectKeyTwo).name(projectKeyTwo);

        return testContext;

    }

    /**
     * Helper method which setup Jira data with one project and an unlicensed user as the only user with access to the project
     */
    public static TestDataContext aServiceDeskWithAnUnlicensedUser() {
        String projectKey = getRandomString(PROJECT_KEY_MAX_LENGTH);
        TestDataContext testContext = baseTestSetup(projectKey, projectKey);

        // Waldo joins as a CUSTOMER whose only group is jira-users.
        testContext.extendProject(projectKey)
                .withUser("waldo")
                .password("waldo")
                .email("waldo@example.com")
                .groups(JIRA_USER_ACCESS)
                .fullName(DefaultTestData.WALDO_FULL_NAME)
                .role(UserRole.CUSTOMER)
                .endUser();

        return testContext;
    }


    /**
     * One project without a template type, with waldo and ronald as customers.
     */
    public static TestDataContext aServiceDeskWithAdminAndWaldoAndRonald() {
        String projectKey = getRandomString(PROJECT_KEY_MAX_LENGTH);
        final TestDataContext testContext = baseTestSetup(projectKey, projectKey);

        // Both users are customers in jira-users only. The calls are chained, so both are added to
        // the same project.
        testContext.extendProject(projectKey)
                .withUser("waldo")
                .password("waldo")
                .email("waldo@example.com")
                .groups(JIRA_USER_ACCESS)
                .fullName(DefaultTestData.WALDO_FULL_NAME)
                .role(UserRole.CUSTOMER)
                .endUser()
                .withUser("ronald")
                .password("ronald")
                .email("ronald@example.com")
                .groups(JIRA_USER_ACCESS)
                .fullName(DefaultTestData.RONALD_FULL_NAME)
                .role(UserRole.CUSTOMER)
                .endUser();

        return testContext;
    }


    public static TestDataContext aITILServiceDeskWithAdminAndPatriciaAndWaldoAndRonald() {
        String projectKey = getRandomString(PROJECT_KEY_MAX_LENGTH);

        // The project is created from the ITIL template rather than the default.
        TestDataContext testContext = baseTestSetupWithProjectType(projectKey, projectKey, SDTemplateType.ITIL);

        // Patricia gets ADMIN and AGENT without any group set, while Waldo and Ronald get
        // jira-users and the CUSTOMER role.
        testContext.extendProject(projectKey)
                .withUser("patricia")
                .password("patricia")
                .email("patricia@example.com")
                .role(UserRole.ADMIN)
                .role(UserRole.AGENT)
                .fullName(DefaultTestData.PATRICIA_FULL_NAME)
                .endUser()
                .withUser("waldo")
                .password("waldo")
                .email("waldo@example.com")
                .groups(JIRA_USER_ACCESS)
                .fullName(DefaultTestData.WALDO_FULL_NAME)
                .role(UserRole.CUSTOMER)
                .endUser()
                .withUser("ronald")
                .password("ronald")
                .email("ronald@example.com")
                .groups(JIRA_USER_ACCESS)
                .fullName(DefaultTestData.RONALD_FULL_NAME)
                .role(UserRole.CUSTOMER)
                .endUser();

        return testContext;
    }

    /**
     * Creates the basic case of a admin with access to a service desk
     *
     * @return TestDataContext populated with the setup above and everything else remaining empty
     */
    public static TestDataContext aServiceDeskWithAdminAndAshton() {
        String projectKey = getRandomString(PROJECT_KEY_MAX_LENGTH);

        TestDataContext testContext = baseTestSetup(projectKey, projectKey);

        // Ashton gets both ADMIN and AGENT roles and is placed in all three Jira groups of
        // JIRA_USER_DEV_ADMIN_ACCESS.
        testContext.extendProject(projectKey)
                .withUser("ashton")
                .fullName(DefaultTestData.ASHTON_FULL_NAME)
                .password("ashton")
                .email("ashton@example.com")
                .groups(JIRA_USER_DEV_ADMIN_ACCESS)
                .role(UserRole.ADMIN)
                .role(UserRole.AGENT)
                .endUser();

        return testContext;
    }

    /**
     * aServiceDeskWithAdminAndAshton's project and users, plus one new customer of the project.
     */
    public static TestDataContext aServiceDeskWithAdminAndAshtonAndACustomer() {
        String projectKey = getRandomString(PROJECT_KEY_MAX_LENGTH);
        TestDataContext testContext = baseTestSetup(projectKey, projectKey);
        // Same Ashton setup as aServiceDeskWithAdminAndAshton, but with a fresh random key, so
        // this creates its own project rather than reusing that one.
        testContext.extendProject(projectKey)
                .withUser("ashton")
                .fullName(DefaultTestData.ASHTON_FULL_NAME)
                .password("ashton")
                .email("ashton@example.com")
                .groups(JIRA_USER_DEV_ADMIN_ACCESS)
                .role(UserRole.ADMIN)
                .role(UserRole.AGENT)
                .endUser()
                .withUser(UserWithRoles.customerUser());
        return testContext;
    }

    public static String getRandomString(int length) {
        // randomAlphabetic mixes upper- and lower-case letters; toUpperCase folds them, so results
        // contain only A-Z. A length of 0 yields an empty string, and a negative length makes
        // RandomStringUtils throw IllegalArgumentException.
        return RandomStringUtils.randomAlphabetic(length).toUpperCase();
    }

}

/*
 * Integration tests for reading, adding and removing group participants on service desk requests.
 * Before any test runs, setUp registers the custom fields, reads the group participants field id,
 * creates a project with a random key and an admin user, and creates three Jira groups. The id and
 * the project are kept in static fields. Each test creates a fresh request, so group state never
 * carries from one test to the next. Tests change groups through the group participants backdoor
 * client, logged in as the admin, and also set the field directly through the issue REST client,
 * then read the result back.
 */
package it.com.tormevex.servicedesk.rest.groupparticipants;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.backdoor.GroupParticipantsBackdoorClient;
import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

/**
 * Group participants related tests
 */
public class GroupParticipantsTest extends BaseServiceDeskIntegrationTest
{
    /**
     * These three groups are created in setUp. The tests use Matchers.contains, which checks exact
     * order, so responses must list the groups in this order.
     */
    private static final String GROUP_1 = "groupA";
    private static final String GROUP_2 = "groupB";
    private static final String GROUP_3 = "groupC";

    private static final UserWithRoles ADMIN_USER = UserWithRoles.adminUserAndJiraAdmin();

    /**
     * Set by setupProject; createRequest uses it to find the portal and request type.
     */
    private static ProjectResponse projectResponse;
    /**
     * Read after the custom fields are registered; updateIssueGroupParticipants writes the field
     * by this id.
     */
    private static long groupParticipantsCFId;
    /**
     * Created when the class is initialized and shared by all tests and by setUp.
     */
    private static GroupParticipantsBackdoorClient groupParticipantsClient = backdoor.groupParticipantsBackdoorClient();

    /**
     * The data restore rule is the outer rule, so the empty data set is in place before the group
     * participants feature flag is enabled for the class.
     */
    @ClassRule
    public static TestRule testRule = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())));

    /**
     * The order matters: the fields must be registered before their id can be read, and the
     * project and groups must exist before any test creates a request or names a group.
     */
    @BeforeClass
    public static void setUp()
    {
        groupParticipantsClient.registerCustomFields();
        groupParticipantsCFId = groupParticipantsClient.getGroupParticipantsCFId();
        setupProject();
        addJiraTestGroups();
    }

    /**
     * A new request starts with no groups. After the field is set to GROUP_1 and GROUP_2,
     * getGroups must return exactly those two, in that order.
     */
    @Test
    public void test_group_service_retrieves_group_participants_correctly()
    {
        String issueKey = createRequest();
        groupParticipantsClient.as(ADMIN_USER.getUsername(), Option.option(ADMIN_USER.getPassword()));

        Either<ClientResponse, Collection> clientResponseCollectionEither = groupParticipantsClient.getGroups(issueKey);
        Collection<String> groups = clientResponseCollectionEither.right().get();
        Assert.assertThat(groups, Matchers.hasSize(0));

        updateIssueGroupParticipants(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), issueKey, GROUP_1, GROUP_2);

        clientResponseCollectionEither = groupParticipantsClient.getGroups(issueKey);
        groups = clientResponseCollectionEither.right().get();
        Assert.assertThat(groups, Matchers.contains(GROUP_1, GROUP_2));
        Assert.assertThat(groups, Matchers.hasSize(2));
    }

    /**
     * addGroups answers with the issue's full group list after the change, not only the groups
     * just added. Adding GROUP_3 after GROUP_1 and GROUP_2 returns all three, and getGroups then
     * agrees.
     */
    @Test
    public void test_group_service_adds_group_participants_correctly()
    {
        String issueKey = createRequest();
        groupParticipantsClient.as(ADMIN_USER.getUsername(), Option.option(ADMIN_USER.getPassword()));

        List<String> groupNames = Lists.newArrayList(GROUP_1, GROUP_2);
        Either<ClientResponse, Collection> clientResponseCollectionEither = groupParticipantsClient.addGroups(issueKey, groupNames);
        Collection<String> addGroupsResponse = clientResponseCollectionEither.right().get();
        Assert.assertThat(addGroupsResponse, Matchers.contains(GROUP_1, GROUP_2));
        Assert.assertThat(addGroupsResponse, Matchers.hasSize(2));

        groupNames = Lists.newArrayList(GROUP_3);
        clientResponseCollectionEither = groupParticipantsClient.addGroups(issueKey, groupNames);
        addGroupsResponse = clientResponseCollectionEither.right().get();
        Assert.assertThat(addGroupsResponse, Matchers.contains(GROUP_1, GROUP_2, GROUP_3));
        Assert.assertThat(addGroupsResponse, Matchers.hasSize(3));

        clientResponseCollectionEither = groupParticipantsClient.getGroups(issueKey);
        Collection<String> groups = clientResponseCollectionEither.right().get();
        Assert.assertThat(groups, Matchers.contains(GROUP_1, GROUP_2, GROUP_3));
        Assert.assertThat(groups, Matchers.hasSize(3));
    }

    /**
     * Removing from a request with no groups returns an empty list. After the field is set to all
     * three groups, removing GROUP_2 leaves GROUP_1 and GROUP_3, and removing those two leaves
     * none. Each response is the remaining list.
     */
    @Test
    public void test_group_service_removes_group_participants_correctly()
    {
        String issueKey = createRequest();
        groupParticipantsClient.as(ADMIN_USER.getUsername(), Option.option(ADMIN_USER.getPassword()));

        List<String> groupNames = Lists.newArrayList(GROUP_1);
        Either<ClientResponse, Collection> clientResponseCollectionEither = groupParticipantsClient.removeGroups(issueKey, groupNames);
        Collection<String> removeGroupsResponse = clientResponseCollectionEither.right().get();
        Assert.assertThat(removeGroupsResponse, Matchers.hasSize(0));

        updateIssueGroupParticipants(ADMIN_USER.getUsername(), ADMIN_USER.getPassword(), issueKey, GROUP_1, GROUP_2, GROUP_3);

        groupNames = Lists.newArrayList(GROUP_2);
        clientResponseCollectionEither = groupParticipantsClient.removeGroups(issueKey, groupNames);
        removeGroupsResponse = clientResponseCollectionEither.right().get();
        Assert.assertThat(removeGroupsResponse, Matchers.contains(GROUP_1, GROUP_3));
        Assert.assertThat(removeGroupsResponse, Matchers.hasSize(2));

        groupNames = Lists.newArrayList(GROUP_1, GROUP_3);
        clientResponseCollectionEither = groupParticipantsClient.removeGroups(issueKey, groupNames);
        removeGroupsResponse = clientResponseCollectionEither.right().get();
        Assert.assertThat(removeGroupsResponse, Matchers.hasSize(0));

        clientResponseCollectionEither = groupParticipantsClient.getGroups(issueKey);
        Collection<String> groups = clientResponseCollectionEither.right().get();
        Assert.assertThat(groups, Matchers.hasSize(0));
    }

    /**
     * Sets the group participants field, found by its id, to the given group names with a Jira
     * issue update, logged in as the given user. The result of loginAs is cast to IssueClient so
     * that update can be called on it.
     */
    private void updateIssueGroupParticipants(String username, String password, String issueKey, String... groups)
    {
        IssueFields fields = new IssueFields();
        fields.customField(groupParticipantsCFId, getGroupResourceRefs(groups));

        IssueUpdateRequest updateRequest = new IssueUpdateRequest().fields(fields);
        ((IssueClient) backdoor.issueClient().loginAs(username, password)).update(issueKey, updateRequest);
    }

    /**
     * Turns each group name into a name-only resource reference, keeping the order. A null varargs
     * array gives null, and no arguments give an empty array.
     */
    private ResourceRef[] getGroupResourceRefs(String... groups)
    {
        ResourceRef[] groupsRefs = null;
        if (groups != null)
        {
            groupsRefs = new ResourceRef[groups.length];
            for (int i = 0; i < groups.length; i++)
            {
                groupsRefs[i] = ResourceRef.withName(groups[i]);
            }
        }

        return groupsRefs;
    }

    private String createRequest()
    {
        // Starts with the first request type, so the list must not be empty. The loop then
        // switches to one named "Get IT help"; if several have that name, the last one wins.
        RequestTypeResponse requestTypeResponse = projectResponse.getRequestTypeResponses().get(0);
        for (RequestTypeResponse res : projectResponse.getRequestTypeResponses())
        {
            if (res.getName().equals("Get IT help"))
            {
                requestTypeResponse = res;
            }
        }

        final int portalId = projectResponse.getPortalId().intValue();
        final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.as(ADMIN_USER.getUsername(), Option.option(ADMIN_USER.getPassword()));
        // Creates the request as the admin on the project's portal, with a fixed summary and
        // description and no extra fields, and returns the new issue key from the response map.
        final Map request = customerRequestClient.createRequest(portalId, Long.valueOf(requestTypeResponse.getId()).intValue(), "Summary", Option.some("Description"),
                Maps.newHashMap());
        return (String) request.get("issueKey");
    }

    private static void setupProject()
    {
        // A random 10-character key keeps this project apart from others. The same key is used to
        // find the project in the setup response.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER);
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        projectResponse = setupData.project(projectKey);
    }

    private static void addJiraTestGroups()
    {
        List<String> groups = new ArrayList<String>();
        groups.add(GROUP_1);
        groups.add(GROUP_2);
        groups.add(GROUP_3);
        // Creates the three Jira groups that the tests add to and remove from requests.
        backdoor.groupParticipantsBackdoorClient().addJiraGroups(groups);
    }
}

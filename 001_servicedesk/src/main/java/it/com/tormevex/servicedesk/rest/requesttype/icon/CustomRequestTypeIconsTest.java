/*
 * Integration tests for custom request-type icons on a project. Before each test, setUp creates a
 * project with a random 10-character key and six role users through the test backdoor. Tests
 * upload a PNG as the admin in two steps, storing a temporary avatar and then creating from it.
 * They then check that the icon can be deleted, that it shows up in the project's custom avatar
 * list, and that its 48x48 URL serves image/png. The helpers build a new RestClient on the
 * environment base URL for each call.
 */
package it.com.tormevex.servicedesk.rest.requesttype.icon;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBean;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBeans;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarStoreData;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CustomRequestTypeIconsTest extends BaseServiceDeskIntegrationTest {

    /**
     * These are instance fields, so JUnit builds a fresh set of users for each test method before
     * setUp uses them.
     */
    private final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private final UserWithRoles AGENT_USER = UserWithRoles.agentUser();
    private final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private final UserWithRoles JIRA_ADMIN_USER = UserWithRoles.jiraAdminUser();
    private final UserWithRoles JIRA_USER = UserWithRoles.jiraUser();
    private final UserWithRoles COLLABORATOR_USER = UserWithRoles.collaboratorUser();

    /**
     * Set in setUp. If no returned project has the generated key, it stays null and every
     * getProjectId() call later throws NullPointerException.
     */
    private ProjectResponse projectResponse;

    @Before
    public void setUp() {
        // SET UP TEST DATA
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        // Add projects
        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, AGENT_USER, CUSTOMER_USER, JIRA_ADMIN_USER, JIRA_USER, COLLABORATOR_USER);

        // Builds the base setup data for the generated key and all six users, and submits it
        // through the backdoor in one call.
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);

        // Picks the project whose key matches the one just generated. If more than one matches,
        // the last one wins.
        for (ProjectResponse thisProject : setupData.getProjectSetupResponses()) {
            if (thisProject.getProjectKey().equals(projectKey)) {
                projectResponse = thisProject;
            }
        }
    }

    @Test
    public void testAgentAdminsCanDeleteCustomIcons() {
        // upload a test icon
        AvatarBean avatarBean = uploadAvatarCorrectly().right().get();

        RequestTypeIconsClient client = new RequestTypeIconsClient(getRestClient().asUser(ADMIN_USER));
        // Deletes by project id and avatar id, as the admin who uploaded the icon.
        Either<ClientResponse, Unit> delete = client.delete(projectResponse.getProjectId(), avatarBean.getId());

        Assert.assertTrue("The icon should have been deleted.", delete.isRight());
    }

    @Test
    public void testAgentAdminsCanCreateCustomIcons() {
        // upload a test icon
        Either<ClientResponse, AvatarBean> either = uploadAvatarCorrectly();
        Assert.assertTrue("avatar was not uploaded successfully", either.isRight());

        // check that it's been uploaded
        int iconId = either.right().get().getId();
        // Reads the project's custom avatars again, so the check uses server state and not the
        // upload response.
        Optional<AvatarBean> avatarOption = getExistingAvatarBean(iconId);
        Assert.assertTrue("Uploaded avatar (ID=" + iconId + ") was not found in the list of custom avatars",
                avatarOption.isPresent());
    }

    @Test
    public void testUsersCanViewCustomIcons() {
        // upload a test icon
        Either<ClientResponse, AvatarBean> either = uploadAvatarCorrectly();
        // Nothing checks isRight here, so a failed upload shows up as an exception from
        // right().get() and not as an assertion message.
        int iconId = either.right().get().getId();

        // get information about the uploaded icon
        Optional<AvatarBean> avatarOption = getExistingAvatarBean(iconId);
        // Optional.get() throws NoSuchElementException if the uploaded id was not in the custom
        // list.
        final AvatarBean customAvatar = avatarOption.get();

        // get avatar url info
        final String url = get48x48AvatarUrl(customAvatar);
        final String urlPrefix = url.substring(0, url.lastIndexOf("/"));
        final String urlSuffix = url.substring(url.lastIndexOf("/") + 1);

        // Uses an empty rest path, so resource(urlSuffix) resolves back to the full avatar URL.
        RestClient avatarReaderClient = new RestClient(urlPrefix, "");

        WebResource webResource = avatarReaderClient.asUser(ADMIN_USER).resource(urlSuffix);
        ClientResponse data = webResource.get(ClientResponse.class);
        try {
            Assert.assertEquals("Admin was not able to read icon ID=" + iconId, 200, data.getStatus());
            // getFirst returns null when there is no Content-Type header, and the startsWith call
            // then throws NullPointerException.
            Assert.assertTrue("Image should have content-type image/png",
                    data.getHeaders().getFirst("Content-Type").startsWith("image/png"));
        } finally {
            // Closing the response releases the underlying connection, also when a check fails.
            data.close();
        }
    }

    /**
     * Uploads an icon.
     *
     * @return either a client response (if error occurred), or an avatar bean (if icon was successfully uploaded)
     */
    private Either<ClientResponse, AvatarBean> uploadAvatarCorrectly() {
        RequestTypeIconsClient iconsClient = new RequestTypeIconsClient(getRestClient().asUser(ADMIN_USER));

        // The temporary store must come before createFromTemporary. Only the create result is
        // returned, so it is the only result the callers check.
        iconsClient.storeTemporaryAvatar(projectResponse.getProjectId(), getCorrectFile());
        return iconsClient.createFromTemporary(projectResponse.getProjectId(), AvatarStoreData.DEFAULT);
    }

    private String getBaseUrl() {
        return environmentData().getBaseUrl().toExternalForm();
    }

    private RestClient getRestClient() {
        // Uses an empty rest path, so callers give paths relative to the base URL itself.
        return new RestClient(getBaseUrl(), "");
    }

    private File getCorrectFile() {
        // Loads the image from the classpath. getResource returns null if the file is missing,
        // which leads to a NullPointerException here.
        return new File(getClass().getResource("/com/atlassian/servicedesk/test/avatar/test-request-icon.png").getFile());
    }

    private Optional<AvatarBean> getExistingAvatarBean(int id) {
        final RequestTypeIconsClient client = new RequestTypeIconsClient(getRestClient().asUser(ADMIN_USER));
        // An unsuccessful fetch fails the assertion below first. The fold maps a left to an empty
        // Optional, and from a right it returns the first custom avatar whose id matches.
        Either<ClientResponse, AvatarBeans> avatarsEither = client.getAllAvatars(projectResponse.getProjectId());
        // ensure we successfully got avatars
        Assert.assertTrue("Failed to get list of avatars after uploading one", avatarsEither.isRight());
        // if we got an error in the response, just return no avatar, but if we got success, map and get the optional avatar bean
        return avatarsEither.fold(clientResponse -> Optional.empty(),
                avatarBeans -> avatarBeans.getCustom().stream()
                        .filter(bean -> bean.getId() == id)
                        .findFirst()
        );
    }

    private String get48x48AvatarUrl(AvatarBean avatar) {
        int iconId = avatar.getId();
        Assert.assertNotNull("No URLs returned for ID=" + iconId, avatar.getUrls());
        // Both assertions run before the lookup, so a missing map or missing "48x48" key fails
        // with the icon id in the message.
        Assert.assertNotNull("No 48x48 icon returned for ID=" + iconId, avatar.getUrls().get("48x48"));
        return avatar.getUrls().get("48x48");
    }
}

/*
 * Integration tests for custom request type icons, run against a live instance over REST. setUp
 * builds a new project with six users through the test-setup backdoor and keeps that project's
 * response in projectResponse, which every helper reads. Each test first uploads a PNG as
 * ADMIN_USER in two steps, a temporary upload and then its promotion to a custom avatar. The test
 * then deletes that avatar, finds it in the project's custom avatar list, or downloads its 48x48
 * image and checks the status and content type.
 */
package it.com.tormevex.servicedesk.rest.requesttype.icon;

import com.atlassian.fugue.Either;
import com.atlassian.pocketknife.api.commons.result.Unit;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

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
     * Each of these six users is passed to the setup in setUp, so all of them exist in the new
     * project with their roles.
     */
    private final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private final UserWithRoles AGENT_USER = UserWithRoles.agentUser();
    private final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private final UserWithRoles JIRA_ADMIN_USER = UserWithRoles.jiraAdminUser();
    private final UserWithRoles JIRA_USER = UserWithRoles.jiraUser();
    private final UserWithRoles COLLABORATOR_USER = UserWithRoles.collaboratorUser();

    /**
     * Set only by setUp. It stays null if no returned project has the generated key, and then
     * every helper fails with a NullPointerException on getProjectId().
     */
    private ProjectResponse projectResponse;

    @Before
    public void setUp() {
        // A random 10-character key keeps this run's project apart from projects made by other
        // runs on the same instance, and setUp uses the key to pick this project out of the setup
        // response.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, AGENT_USER, CUSTOMER_USER, JIRA_ADMIN_USER, JIRA_USER, COLLABORATOR_USER);

        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);

        // Locate the project just created based on its random "unique" key
        for (ProjectResponse thisProject : setupData.getProjectSetupResponses()) {
            if (thisProject.getProjectKey().equals(projectKey)) {
                projectResponse = thisProject;
            }
        }
    }

    @Test
    public void testAgentAdminsCanDeleteCustomIcons() {
        // right().get() throws if the upload came back as a Left, so a failed upload ends this
        // test with an exception rather than an assertion message.
        AvatarBean avatarBean = uploadAvatarCorrectly().right().get();

        // Try to delete the avatar
        RequestTypeIconsClient client = new RequestTypeIconsClient(getRestClient().asUser(ADMIN_USER));
        // A Right result means the delete succeeded. A Left result carries the ClientResponse of
        // the failed call.
        Either<ClientResponse, Unit> delete = client.delete(projectResponse.getProjectId(), avatarBean.getId());
        Assert.assertTrue("The icon should have been deleted.", delete.isRight());
    }

    @Test
    public void testAgentAdminsCanCreateCustomIcons() {
        Either<ClientResponse, AvatarBean> either = uploadAvatarCorrectly();
        Assert.assertTrue("avatar was not uploaded successfully", either.isRight());
        int iconId = either.right().get().getId();

        // The id returned by the create call must also show up in the list of custom avatars that
        // the server returns afterwards.
        Optional<AvatarBean> avatarOption = getExistingAvatarBean(iconId);
        Assert.assertTrue("Uploaded avatar (ID=" + iconId + ") was not found in the list of custom avatars", avatarOption.isPresent());
    }

    @Test
    public void testUsersCanViewCustomIcons() {
        Either<ClientResponse, AvatarBean> either = uploadAvatarCorrectly();
        int iconId = either.right().get().getId();

        Optional<AvatarBean> avatarOption = getExistingAvatarBean(iconId);

        // This is not checked, so an avatar missing from the list ends the test with an exception
        // from get().
        AvatarBean customAvatar = avatarOption.get();
        String url = get48x48AvatarUrl(customAvatar);

        // The avatar URL is absolute, so it is split into a base URL and a resource name; a client rooted at
        // that base then requests the resource.

        // Base URL is the path up to but not including the last "/"
        String urlPrefix = url.substring(0, url.lastIndexOf("/"));

        // Resource URL is everything after that last slash
        String urlSuffix = url.substring(url.lastIndexOf("/") + 1);
        RestClient avatarReaderClient = new RestClient(urlPrefix, "");
        WebResource webResource = avatarReaderClient.asUser(ADMIN_USER).resource(urlSuffix);
        ClientResponse data = webResource.get(ClientResponse.class);

        try {
            Assert.assertEquals("Admin was not able to read icon ID=" + iconId, 200, data.getStatus());
            // getFirst returns null when the header is absent, which gives a NullPointerException
            // here. startsWith also accepts a value with parameters, such as
            // "image/png;charset=x".
            Assert.assertTrue("Image should have content-type image/png", data.getHeaders().getFirst("Content-Type").startsWith("image/png"));
        } finally {
            // Closing the response releases its connection whether or not the status and headers
            // checks pass.
            data.close();
        }
    }

    /**
     * The temporary upload must come before createFromTemporary because the second call promotes
     * that upload. Its own result is ignored, so an upload failure shows up only as a Left from
     * the create call.
     */
    private Either<ClientResponse, AvatarBean> uploadAvatarCorrectly() {
        RequestTypeIconsClient iconsClient = new RequestTypeIconsClient(getRestClient().asUser(ADMIN_USER));

        // Upload an icon
        iconsClient.storeTemporaryAvatar(projectResponse.getProjectId(), getCorrectFile());

        // Store upload as avatar
        return iconsClient.createFromTemporary(projectResponse.getProjectId(), AvatarStoreData.DEFAULT);
    }

    private String getBaseUrl() {
        return environmentData().getBaseUrl().toExternalForm();
    }

    private RestClient getRestClient() {
        return new RestClient(getBaseUrl(), "");
    }

    private File getCorrectFile() {
        // getResource returns null for a missing resource, which leads to a NullPointerException.
        // getFile gives a usable path only when the resource sits on the file system and not
        // inside a jar.
        return new File(getClass().getResource("/com/atlassian/servicedesk/test/avatar/test-request-icon.png").getFile());
    }

    private Optional<AvatarBean> getExistingAvatarBean(int id) {
        RequestTypeIconsClient client = new RequestTypeIconsClient(getRestClient().asUser(ADMIN_USER));
        Either<ClientResponse, AvatarBeans> avatarsEither = client.getAllAvatars(projectResponse.getProjectId());
        // This assertion throws on a Left, so the left branch of the fold below never runs. It
        // returns empty only when no custom avatar has the id.
        Assert.assertTrue("Failed to get list of avatars after uploading one", avatarsEither.isRight());

        return avatarsEither.fold(clientResponse -> Optional.empty(),
                avatarBeans -> avatarBeans.getCustom().stream().filter(bean -> bean.getId() == id).findFirst());
    }

    private String get48x48AvatarUrl(AvatarBean avatar) {
        int iconId = avatar.getId();

        Assert.assertNotNull("No URLs returned for ID=" + iconId, avatar.getUrls());
        // URLs are keyed by size strings, and only the "48x48" entry is used.
        Assert.assertNotNull("No 48x48 icon returned for ID=" + iconId, avatar.getUrls().get("48x48"));

        return avatar.getUrls().get("48x48");
    }

}

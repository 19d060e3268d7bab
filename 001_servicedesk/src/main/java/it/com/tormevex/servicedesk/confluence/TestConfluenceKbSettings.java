/*
 * Checks, through the browser and REST, that a service desk portal's customers find linked
 * Confluence knowledge base articles only while the "any user" view permission is on. Fixtures
 * supply an admin and a customer, each tied to a Confluence account, a space and a project with
 * both users. Before each test the customer's Confluence account is taken out of a group. The test
 * then links the project to the space, creates a page and searches as the customer with the
 * permission on and then off. At the end it unlinks the space.
 */
package it.com.tormevex.servicedesk.confluence;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.people.Group;
import com.atlassian.confluence.test.api.model.person.GroupHelper;
import com.atlassian.servicedesk.admin.ConfluenceKbSettingsPage;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluenceSpaceFixture;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluenceUserFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.test.utils.ConfluenceConfiguration;
import com.atlassian.servicedesk.webtest.json.models.KBArticleSearchResponse;
import com.atlassian.servicedesk.webtest.json.models.KBArticleSearchResult;

import it.com.tormevex.servicedesk.client.SharedPortalResourceClient;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.CreateReciprocalAppLinkRuleOld;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
@Category (CanAffectOtherTests.class)
public class TestConfluenceKbSettings extends BaseServiceDeskWebDriverTest
{
    // Confluence instance id that the settings page uses to choose which linked instance to attach
    // the space from.
    private static String INSTANCE_NAME = ConfluenceConfiguration.CONFLUENCE_INSTANCE_ID;

    // Portal REST client shared by every search; searchForArticles sets its credentials to the
    // customer before each call.
    private final SharedPortalResourceClient sharedPortalResourceClient = new SharedPortalResourceClient();
    @Fixture
    ConfluenceUserFixture                    CONFLUENCE_INTERNAL_USER    = new ConfluenceUserFixture();
    @Fixture
    ConfluenceUserFixture                    CONFLUENCE_EXTERNAL_USER    = new ConfluenceUserFixture();
    // Java runs field initializers in declaration order and forbids forward references, so each
    // Confluence user fixture must be declared above the user fixture built from it.
    @Fixture
    UserFixture                              ADMIN                       = UserFixture.createUser().confluenceUser(CONFLUENCE_INTERNAL_USER).build();
    @Fixture
    UserFixture                              CUSTOMER                    = UserFixture.createUser().confluenceUser(CONFLUENCE_EXTERNAL_USER).build();
    @Fixture
    ConfluenceSpaceFixture                   KB_SPACE                    = ConfluenceSpaceFixture.builder().build();
    // ADMIN holds both admin and agent roles, and CUSTOMER only the customer role, so the searches
    // run without agent rights.
    @Fixture
    SDProjectFixture                         project                     = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(CUSTOMER, UserRole.CUSTOMER)
            .build();

    // RuleChain runs outer rules first: the base setup, then the data restore, then creation of
    // the application link to Confluence, so the link is made on the restored data.
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new CreateReciprocalAppLinkRuleOld(environmentData(), ConfluenceConfiguration.CONFLUENCE_PRODUCT));

    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @Before
    public void setUpTest()
    {
        // Takes the customer's Confluence account out of the users group, so its view access does
        // not come through that group and the search results follow the permission toggled on the
        // settings page.
        removeConfluenceUserFromGroup(CONFLUENCE_EXTERNAL_USER, GroupHelper.USERS);
    }

    @Test
    public void testCreateKnowledgeBaseLink()
    {
        // Unlinks first so the settings page always opens unlinked, whatever state earlier tests
        // left behind.
        backdoor.kbBackdoorClient().unlinkServiceDesk(project.get().getProjectKey());
        ConfluenceKbSettingsPage settingsPage = login(ADMIN, ConfluenceKbSettingsPage.class, project.get().getPortalKey());
        settingsPage.linkToConfluenceSpace(INSTANCE_NAME, KB_SPACE.get().getName());

        settingsPage.enableAnyUserViewPermission();

        long kbPageId = createConfluencePage(KB_SPACE.get(), "How to connect to the VPN", "How to connect to the super secret company virtual private network");

        List<KBArticleSearchResult> results = searchForArticles("VPN");
        // get(0) throws rather than failing the assertion if the search finds nothing.
        long retrievedKbPageId = results.get(0).id();

        Assert.assertThat(kbPageId, CoreMatchers.is(retrievedKbPageId));

        settingsPage.disableAnyUserViewPermission();

        // Same term as before; with "any user" viewing off, the customer must now get an empty
        // list.
        results = searchForArticles("VPN");

        Assert.assertThat(results.size(), CoreMatchers.is(0));

        // Leaves the project unlinked so other tests in the same data set are not affected.
        settingsPage.unlinkFromConfluenceSpace();
    }

    private List<KBArticleSearchResult> searchForArticles(String searchString)
    {
        sharedPortalResourceClient.rest().as(CUSTOMER.get().getUsername(), CUSTOMER.get().getPassword());
        KBArticleSearchResponse response = sharedPortalResourceClient.searchForArticles(searchString);
        return response.getResultsAsJavaList();
    }

    // Uses the admin session of Confluence's RPC interface, since a group change needs admin
    // rights.
    private void removeConfluenceUserFromGroup(ConfluenceUserFixture user, Group group)
    {
        ConfluenceConfiguration.CONFLUENCE_RPC.getAdminSession().getUserComponent().removeUserFromGroup(user.get().getUsername(), group.getName());
    }

    // Creates a plain-text page through Confluence's REST admin session and returns its numeric
    // id, which the test compares with the id from the portal search.
    private long createConfluencePage(Space space, String title, String content)
    {
        Content newContent = Content.builder()
                .space(space)
                .title(title)
                .type(ContentType.PAGE)
                .body(content, ContentRepresentation.PLAIN)
                .build();

        Content page = ConfluenceConfiguration.CONFLUENCE_REST_CLIENT.getAdminSession().contentService().create(newContent);
        // Flushes the index queue so the new page can be searched at once; otherwise the search
        // that follows may not find it yet.
        ConfluenceConfiguration.CONFLUENCE_RPC.getAdminSession().getSystemComponent().flushIndexQueue();
        return page.getId().asLong();
    }
}

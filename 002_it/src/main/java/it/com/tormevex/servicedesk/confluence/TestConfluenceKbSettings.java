/*
 * End-to-end check that a customer's portal article search follows the project's Confluence
 * knowledge base settings. The admin links the project to the fixture space on the settings page
 * and enables any-user viewing. A new page is created and flushed into the index, then a search as
 * the customer must return it first. After any-user viewing is disabled, the same search must
 * return nothing, and the space is unlinked.
 */
package it.com.tormevex.servicedesk.confluence;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.people.Group;
import com.atlassian.confluence.test.api.model.person.GroupHelper;
import com.atlassian.servicedesk.admin.ConfluenceKbSettingsPage;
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
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.CreateReciprocalAppLinkRule;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class TestConfluenceKbSettings extends BaseServiceDeskWebDriverTest {
    /**
     * Instance id of the Confluence product, passed as the instance name when the settings page
     * links the space.
     */
    private static String INSTANCE_NAME = ConfluenceConfiguration.CONFLUENCE_PRODUCT.getProductInstance().getInstanceId();
    /**
     * One portal client is reused by every search; searchForArticles sets its credentials again on
     * each call.
     */
    private final SharedPortalResourceClient sharedPortalResourceClient = new SharedPortalResourceClient();


    @Fixture
    ConfluenceUserFixture CONFLUENCE_INTERNAL_USER = new ConfluenceUserFixture();

    @Fixture
    ConfluenceUserFixture CONFLUENCE_EXTERNAL_USER = new ConfluenceUserFixture();

    /**
     * The admin maps to the Confluence user that owns KB_SPACE, and the customer to a separate
     * Confluence user.
     */
    @Fixture
    UserFixture ADMIN = UserFixture.createUser().confluenceUser(CONFLUENCE_INTERNAL_USER).build();
    @Fixture
    UserFixture CUSTOMER = UserFixture.createUser().confluenceUser(CONFLUENCE_EXTERNAL_USER).build();

    @Fixture
    ConfluenceSpaceFixture KB_SPACE = ConfluenceSpaceFixture.builder(CONFLUENCE_INTERNAL_USER)
            .build();

    /**
     * The admin holds the admin and agent roles and the customer only the customer role, so
     * searches run from the customer side.
     */
    @Fixture
    SDProjectFixture project = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(CUSTOMER, UserRole.CUSTOMER)
            .build();

    /**
     * RuleChain runs the base class rule outermost, so its setup comes before the reciprocal app
     * link to Confluence is created and its teardown comes after.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
            .around(new CreateReciprocalAppLinkRule(environmentData(), ConfluenceConfiguration.CONFLUENCE_PRODUCT));


    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);


    @Before
    public void setUpTest() {
        // Before each test the customer's Confluence user is taken out of the USERS group, so the
        // searches below run as a Confluence user outside that group.
        removeConfluenceUserFromGroup(CONFLUENCE_EXTERNAL_USER, GroupHelper.USERS);
    }

    @Test
    public void testCreateKnowledgeBaseLink()
    {
        // LINK THE PROJECT TO A CONFLUENCE SPACE
        final ConfluenceKbSettingsPage settingsPage = login(ADMIN, ConfluenceKbSettingsPage.class, project.get().getPortalKey());

        settingsPage.linkToConfluenceSpace(INSTANCE_NAME, KB_SPACE.get().getName());
        settingsPage.enableAnyUserViewPermission();

        // DO A SEARCH FOR A CONFLUENCE PAGE
        final long kbPageId = createConfluencePage(KB_SPACE.get(), "How to connect to the VPN",
                "How to connect to the super secret company virtual private network");
        // The search runs right after creation; createConfluencePage has already flushed the index
        // queue.
        List<KBArticleSearchResult> results = searchForArticles("VPN");

        // CHECK THAT THE PAGE IS RETURNED
    	long retrievedKbPageId = results.get(0).id();
        // get(0) above throws on an empty result, which fails the test before this assertion.
        Assert.assertThat(kbPageId, CoreMatchers.is(retrievedKbPageId));

        // DISABLE THE ANONYMOUS ACCESS TO CONFLUENCE CONTENT
        settingsPage.disableAnyUserViewPermission();
        results =  searchForArticles("VPN");

        // The unlink below runs only if this assertion and the earlier one pass, since no finally
        // block wraps it.
        Assert.assertThat(results.size(), CoreMatchers.is(0));

        // REMOVE THE CONFLUENCE LINK
        settingsPage.unlinkFromConfluenceSpace();
    }

    private  List<KBArticleSearchResult> searchForArticles(String searchString) {
        // Sets the customer's credentials on the shared client before each search.
        sharedPortalResourceClient.rest().as(CUSTOMER.get().getUsername(), CUSTOMER.get().getPassword());
        KBArticleSearchResponse response = sharedPortalResourceClient.searchForArticles(searchString);
        return response.getResultsAsJavaList();
    }



    private void removeConfluenceUserFromGroup(ConfluenceUserFixture user, Group group) {
        ConfluenceConfiguration.CONFLUENCE_RPC.getAdminSession().getUserComponent().removeUserFromGroup(user.get().getUsername(), group.getName());
    }

    private long createConfluencePage(Space space, String title, String content)
    {
        Content newContent = Content.builder()
                .space(space)
                .title(title)
                .type(ContentType.PAGE)
                .body(content, ContentRepresentation.PLAIN)
                .build();

        Content page = ConfluenceConfiguration.CONFLUENCE_REST_CLIENT.getAdminSession().contentService().create(newContent);
        // Flushes Confluence's index queue so a search made immediately afterwards can find the
        // new page.
        ConfluenceConfiguration.CONFLUENCE_RPC.getAdminSession().getSystemComponent().flushIndexQueue();

        // The numeric content id, which the test compares with the id of the first search hit.
        return page.getId().asLong();
    }
}

/*
 * Checks that a Service Desk project admin can switch unlicensed access to a linked Confluence
 * knowledge base space on and off, and that this controls what a customer can find through the
 * portal. A class rule chain creates the shared fixtures once: the Confluence space, the Service
 * Desk project, two users in project roles, and the link between project and space. The single
 * test enables access, adds a page to the space as Confluence admin, searches as the customer,
 * then disables access and searches again. Static REST and RPC clients are shared across the
 * class, and the portal search client keeps whatever credentials were last set on it.
 */
package it.com.tormevex.servicedesk.acceptance;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceType;
import com.atlassian.confluence.test.ConfluenceInjectedBaseUrlSelector;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rest.ConfluenceJacksonClientBuilder;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rest.api.ConfluenceRestSession;
import com.atlassian.confluence.test.rpc.VersionedRpcBaseResolver;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcSession;
import com.atlassian.fugue.Either;
import com.atlassian.jira.rest.v2.issue.project.ProjectInputBean;
import com.atlassian.servicedesk.webtest.json.models.KBArticleSearchResponse;
import com.atlassian.servicedesk.webtest.json.models.KBArticleSearchResult;
import com.atlassian.test.categories.OnDemandAcceptanceTest;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.acceptance.categories.AgainstConfluenceSuiteTest;
import it.com.tormevex.servicedesk.client.SharedPortalResourceClient;
import it.com.tormevex.servicedesk.client.UnlicensedAccessClient;
import it.com.tormevex.servicedesk.client.requestresponse.UnlicensedAccessResponse;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ConfluenceCreateSpaceRule;
import it.com.tormevex.servicedesk.util.rule.ConfluenceGlobalUnlicensedAnonymousRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskCreateConfluenceKBLinkRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskCreateServiceDeskProjectRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskCreateUserRule;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static com.atlassian.confluence.api.model.content.ContentRepresentation.PLAIN;
import static junit.framework.TestCase.assertTrue;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;

@Category ({OnDemandAcceptanceTest.class, AgainstConfluenceSuiteTest.class})
public class ServiceDeskSLATConfluenceUnlicensedUsers extends BaseServiceDeskIntegrationTest
{
    // Both base URLs come from system properties and are null when these are not set.
    private static final String confluenceUrl = System.getProperty("http.confluence.url");
    private static final String jiraUrl = System.getProperty("http.jira.url");

    // The space and the project use the same key, and the link rule joins them through these two
    // keys.
    private static Space KB_SPACE = Space.builder().name("Knowledge Base Service Desk Space").key("KBSD").type(SpaceType.GLOBAL).description(PLAIN, "Knowledge Base Service Desk Space").build();
    private static ProjectInputBean KB_PROJECT = ProjectInputBean.builder().setName("Knowledge Base Service Desk")
                                                                 .setKey("KBSD")
                                                                 .setDescription("Knowledge Base Service Desk")
                                                                 .setProjectTemplateKey("com.atlassian.servicedesk:classic-service-desk-project")
                                                                 .setLeadName("Admin")
                                                                 .build();

    // The username set here is what the user rules add to project roles, and the same object later
    // supplies the username and password for REST calls.
    private static UserWithDetails sdcustomer = new UserWithDetails(null, "sdcustomer", "Service Desk Customer", "sdcustomer", "sdcustomer@example.com");
    private static UserWithDetails sdprojectadmin = new UserWithDetails(null, "sdprojectadmin", "Service Desk Project Admin", "sdprojectadmin", "sdprojectadmin@example.com");


    // Role names in the Service Desk project that the user rules put each user into.
    private static String SERVICE_DESK_CUSTOMERS_ROLE = "Service Desk Customers";
    private static String SERVICE_DESK_PROJECT_ADMIN_ROLE = "Administrators";


    // The RPC and REST clients share this selector, so both talk to the Confluence instance at
    // confluenceUrl.
    private static final ConfluenceInjectedBaseUrlSelector urlSelector = new ConfluenceInjectedBaseUrlSelector(confluenceUrl);
    private static final ConfluenceRpcClient confluenceRpc = new ConfluenceRpcClient(urlSelector, VersionedRpcBaseResolver.V2);
    private static final ConfluenceRestClient confluenceRest = new ConfluenceRestClient(urlSelector, ConfluenceJacksonClientBuilder.newClient());

    // Shared by every search, and searchForArticlesAsUser changes its credentials, so it keeps
    // acting as the last user searched with.
    private static final SharedPortalResourceClient sharedPortalResourceClient = new SharedPortalResourceClient();
    private static final UnlicensedAccessClient unlicensedAccessClient = new UnlicensedAccessClient(jiraUrl);

    // Each around() rule runs inside the one before it, so the space and project exist before
    // users are added and before the link is made, and any cleanup the rules do runs in reverse
    // order.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ConfluenceGlobalUnlicensedAnonymousRestoreRule(confluenceUrl))
                                                .around(new ConfluenceCreateSpaceRule(KB_SPACE, confluenceUrl))
                                                .around(new ServiceDeskCreateServiceDeskProjectRule(backdoor, KB_PROJECT))
                                                .around(new ServiceDeskCreateUserRule(backdoor, KB_PROJECT.getKey(), SERVICE_DESK_PROJECT_ADMIN_ROLE, sdprojectadmin.getUsername()))
                                                .around(new ServiceDeskCreateUserRule(backdoor, KB_PROJECT.getKey(), SERVICE_DESK_CUSTOMERS_ROLE, sdcustomer.getUsername()))
                                                .around(new ServiceDeskCreateConfluenceKBLinkRule(backdoor, KB_PROJECT.getKey(), KB_SPACE.getKey()));

    @Test
    public void testServiceDeskToConfluenceEnableDisableUnlicensedAccessViaApplink()
    {
        // The project admin toggles access; a Right value holds the parsed response, while a Left
        // holds the raw ClientResponse for a failed call.
        Either<ClientResponse, UnlicensedAccessResponse> responseEither = unlicensedAccessClient.enableUnlicensedAccess(sdprojectadmin.getUsername(),
                sdprojectadmin.getPassword(), KB_PROJECT.getKey(), KB_SPACE.getKey());
        assertTrue("Enabling unlicensed access for Confluence Knowledge Base should not error.", responseEither.isRight());

        UnlicensedAccessResponse response = responseEither.right().get();

        assertTrue("Unlicensed access should be on after enabling.", response.isUnlicensedViewEnabled());
        // Unlicensed view replacing anonymous view is part of the expected state after enabling.
        assertFalse("Anonymous access should be off after enabling unlicensed access.", response.isAnonymousViewEnabled());

        // The page is created only after access is enabled, and its id is kept to check against
        // the search result.
        long kbPageId = createConfluencePage(KB_SPACE, "How to connect to the VPN", "How to connect to the super secret company virtual private network");

        ((ConfluenceRpcSession) confluenceRpc.getAdminSession()).getSystemComponent().flushIndexQueue();

        // Searching right after the Confluence admin flushes the index queue means the new page
        // should already be indexed when the customer searches.
        List<KBArticleSearchResult> results = searchForArticlesAsUser("VPN", sdcustomer);
        assertTrue("An unlicensed user should be able to find knowledge base articles when unlicensed access is on.", results.size() > 0);

        // Only the top hit is compared, so the new page must rank first for "VPN".
        long retrievedKbPageId = results.get(0).id();

        assertThat("An unlicensed user should be able to find knowledge base articles from the linked space when unlicensed access is on.", kbPageId, is(retrievedKbPageId));

        // The same admin credentials and keys are used to turn access off again.
        responseEither = unlicensedAccessClient.disableUnlicensedAccess(sdprojectadmin.getUsername(),
                sdprojectadmin.getPassword(), KB_PROJECT.getKey(), KB_SPACE.getKey());
        assertTrue("Disabling unlicensed access for Confluence Knowledge Base should not error.", responseEither.isRight());

        response = responseEither.right().get();

        assertFalse("Unlicensed access should be off after disabling.", response.isUnlicensedViewEnabled());

        // The same query as before must now return nothing, which shows that disabling access, not
        // a missing page, hides the article.
        results = searchForArticlesAsUser("VPN", sdcustomer);
        assertThat("An unlicensed user should NOT be able to find knowledge base articles when unlicensed access is off.", results.size(), is(0));
    }

    // Sets the shared client's credentials to the given user before calling search, so results
    // reflect that user's permissions.
    private List<KBArticleSearchResult> searchForArticlesAsUser(String searchString, UserWithDetails user)
    {
        sharedPortalResourceClient.rest().as(user.getUsername(), user.getPassword());
        KBArticleSearchResponse response = sharedPortalResourceClient.searchForArticles(searchString);
        return response.getResultsAsJavaList();
    }

    // Creates a plain-text page in the given space through the Confluence admin REST session and
    // returns its id as a long, the form search results report ids in.
    private long createConfluencePage(Space space, String title, String content)
    {
        Content newContent = Content.builder()
                                    .space(space)
                                    .title(title)
                                    .type(ContentType.PAGE)
                                    .body(content, PLAIN)
                                    .build();

        Content page = ((ConfluenceRestSession) confluenceRest.getAdminSession()).contentService().create(newContent);
        return page.getId().asLong();
    }
}

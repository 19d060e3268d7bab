/*
 * Web driver test that checks an article created from a service desk issue is recorded against a
 * linked Confluence space. The class rules restore the Kudos data set and create the KB space in
 * Confluence. Before each test, every Jira application link is removed, and a reciprocal
 * trusted-apps link to Confluence is created whose id links the KUDOS service desk to that space.
 * The test logs the browser into Confluence, creates an article from KUDOS-1, then reloads the
 * issue and checks that its KB panel lists exactly that article with Confluence's base URL.
 */
package it.com.tormevex.servicedesk.confluence;

import com.atlassian.Products;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceType;
import com.atlassian.confluence.test.ConfluenceInjectedBaseUrlSelector;
import com.atlassian.confluence.test.rpc.VersionedRpcBaseResolver;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.servicedesk.agent.ViewIssue;
import com.atlassian.servicedesk.issue.kb.KbArticle;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;

import it.com.tormevex.servicedesk.backdoor.AppLinksBackdoorClient;
import it.com.tormevex.servicedesk.data.restore.EnabledKudosProjectDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.ConfluenceCreateSpaceRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class TestCreateKb extends BaseServiceDeskWebDriverTest {
    /**
     * The space key "HD" is used both by the space-creating rule and by the service desk link, so
     * the two refer to the same space.
     */
    private static Space KB_SPACE = Space.builder().name("Helpdesk KB").key("HD").type(SpaceType.GLOBAL).description(ContentRepresentation.PLAIN, "Helpdesk KB").build();
    private static final EnabledKudosProjectDataSet dataSet = EnabledKudosProjectDataSet.INSTANCE;
    private static final AppLinksBackdoorClient jiraAppLinksBackdoorClient = new AppLinksBackdoorClient(environmentData().getBaseUrl().toExternalForm());
    private static final ConfluenceTestedProduct confluenceProduct = Products.CONFLUENCE();
    private static final String confluenceUrl = confluenceProduct.getProductInstance().getBaseUrl();
    /**
     * Used only to read the base URL that Confluence has stored, through an admin session.
     */
    private static final ConfluenceRpcClient confluenceRpc = new ConfluenceRpcClient(new ConfluenceInjectedBaseUrlSelector(confluenceUrl), VersionedRpcBaseResolver.V2);

    /**
     * Each rule wraps the ones after it, so the base rule sets up first, then the data restore,
     * then the space creation; they tear down in reverse order.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
        .outerRule(baseServiceDeskWebDriverClassRule)
        .around(new ServiceDeskDataRestoreRule(backdoor, dataSet))
        .around(new ConfluenceCreateSpaceRule(KB_SPACE, confluenceUrl));

    @Rule
    public TestRule testRule = baseServiceDeskWebDriverRule;

    @Before
    public void setUpTest() {
        // Clearing links first means the link created next is the only one, and repeated runs do
        // not pile up links.
        jiraAppLinksBackdoorClient.deleteAllAppLinks();
        String appLinkId = jiraAppLinksBackdoorClient.createReciprocalTrustedAppsLink(confluenceProduct, confluenceProduct.getProductInstance().getBaseUrl());

        backdoor.kbBackdoorClient().linkServiceDeskToSpace(appLinkId, "KUDOS", KB_SPACE.getKey());
    }

    @After
    public void tearDownTest() {
        // Removes the link made in setUpTest so it does not outlast this test.
        jiraAppLinksBackdoorClient.deleteAllAppLinks();
    }


    @Test
    public void testCreateKbArticleIntegration() {
        String issueKey = "KUDOS-1";

        // Logging into Confluence comes before the Jira steps, so the browser already has a
        // Confluence session when the article is saved.
        loginToConfluenceAsAdmin();

        ViewIssue issue = login("admin", "admin", ViewIssue.class, "KUDOS-1");
        issue.createKb(KB_SPACE, "Test Article").save();
        // Navigating to the issue again reloads the page, so the KB panel reflects the article
        // that was just saved.
        List<KbArticle> kbArticles = product.goTo(ViewIssue.class, "KUDOS-1").getKBWebPanel().getKbArticles();
        // Exactly one article is expected, because the space and the link are both fresh for this
        // class.
        Assert.assertThat(kbArticles, Matchers.hasSize(1));
        final KbArticle kbArticle = kbArticles.get(0);

        Assert.assertThat(kbArticle.getTitle(), Matchers.is("Test Article"));
        // The recorded base URL must equal the one the tested Confluence instance reports.
        Assert.assertThat(kbArticle.getConfluenceBaseUrl(), Matchers.is(confluenceUrl));
    }

    private void loginToConfluenceAsAdmin() {
        // Reads the base URL stored by the server rather than reusing confluenceUrl; the map value
        // is cast to String.
        final String confluenceStoredBaseUrl = (String) confluenceRpc.getAdminSession().getSystemComponent().getServerInfo().get("baseUrl");
        // The credentials go on the query string, so a single navigation both loads Confluence and
        // logs in.
        String confluenceUrlWithLoginParams = confluenceStoredBaseUrl + "?os_username=admin&os_password=admin";
        confluenceProduct.getTester().getDriver().getDriver().navigate().to(confluenceUrlWithLoginParams);
    }
}

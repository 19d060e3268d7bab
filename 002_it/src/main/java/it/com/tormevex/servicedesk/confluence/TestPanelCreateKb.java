/*
 * End-to-end check that an agent can create a knowledge base article from the issue view and then
 * see it in the issue's KB panel. Before each test the project is linked to the fixture space
 * through the primary app link. The test creates an issue through the backdoor, opens Confluence
 * in the browser as the admin, opens the issue and saves a new article in the space. It then
 * reloads the page and expects exactly one article in the panel, with the given title and the
 * configured Confluence base URL.
 */
package it.com.tormevex.servicedesk.confluence;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.servicedesk.agent.ViewIssue;
import com.atlassian.servicedesk.issue.kb.KbArticle;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluenceSpaceFixture;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluenceUserFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.test.utils.ConfluenceConfiguration;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.CreateReciprocalAppLinkRule;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class TestPanelCreateKb extends BaseServiceDeskWebDriverTest {
    /**
     * Base URL from the product instance configuration; each article in the panel must report this
     * URL.
     */
    private static final String confluenceUrl = ConfluenceConfiguration.CONFLUENCE_PRODUCT.getProductInstance().getBaseUrl();
    @Fixture
    ConfluenceUserFixture CONFLUENCE_USER = new ConfluenceUserFixture();

    @Fixture
    UserFixture ADMIN = UserFixture.createUser().confluenceUser(CONFLUENCE_USER).build();

    @Fixture
    ConfluenceSpaceFixture KB_SPACE = ConfluenceSpaceFixture.builder(CONFLUENCE_USER)
            .build();

    /**
     * Only the admin is added to the project, with both the admin and agent roles.
     */
    @Fixture
    SDProjectFixture project = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
            .around(new CreateReciprocalAppLinkRule(environmentData(), ConfluenceConfiguration.CONFLUENCE_PRODUCT));

    @Rule
    public TestRule testRule = baseServiceDeskWebDriverRule;

    @Before
    public void setUpTest() {
        backdoor.kbBackdoorClient().linkServiceDeskToSpaceUsingPrimaryAppLink(project.get().getProjectKey(), KB_SPACE.get().getKey());
    }

    @Test
    public void testCreateKbArticleIntegration() {
        IssueCreateResponse issueCreateResponse = backdoor.issues().createIssue(project.get().getProjectKey(), "I need a computer to buy a printer");
        // Runs before the issue page is opened, so the browser has already visited Confluence as
        // the admin when the article is created.
        loginToConfluenceAs(ADMIN);
        ViewIssue issue = login(ADMIN, ViewIssue.class, issueCreateResponse.key());
        // The title given here is the one asserted on the panel below.
        issue.createKb(KB_SPACE.get(), "I need a computer to buy a printer (article)" ).save();

        // reload the issue page so the panel fetches the articles again
        List<KbArticle> kbArticles = product.goTo(ViewIssue.class, issueCreateResponse.key()).getKBWebPanel().getKbArticles();
        // The size is checked first, so get(0) below cannot fail on an empty list.
        Assert.assertThat(kbArticles, Matchers.hasSize(1));
        KbArticle kbArticle = kbArticles.get(0);
        Assert.assertThat(kbArticle.getTitle(), Matchers.is("I need a computer to buy a printer (article)"));
        Assert.assertThat(kbArticle.getConfluenceBaseUrl(), Matchers.is(confluenceUrl));
    }

    private void loginToConfluenceAs(UserFixture user)
    {
        // Reads the base URL that Confluence itself has stored, through the RPC admin session, not
        // the configured URL used in the assertion.
        final String confluenceStoredBaseUrl = (String) ConfluenceConfiguration.CONFLUENCE_RPC.getAdminSession().getSystemComponent().getServerInfo().get("baseUrl");
        // Credentials go in as os_username and os_password query parameters without URL encoding,
        // so a name or password containing & or # would change the URL.
        final String confluenceUrlWithLoginParams = confluenceStoredBaseUrl +
                "?os_username=" + user.get().getUsername() +
                "&os_password=" + user.get().getPassword();

        // Navigates the WebDriver held by the Confluence product's tester to that login URL.
        ConfluenceConfiguration.CONFLUENCE_PRODUCT.getTester().getDriver().getDriver().navigate().to(confluenceUrlWithLoginParams);
    }
}

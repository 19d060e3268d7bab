/*
 * Browser test, ignored by the runner, for the knowledge base panel on an agent's issue view.
 * Before each test the project is linked to a Confluence space through the primary application
 * link. The test creates an issue over the backdoor, logs the browser into Confluence and into the
 * service desk, and opens the issue. It then expects the panel to show exactly one article, whose
 * title is the issue summary followed by " (article)" and whose base URL is the configured
 * Confluence URL.
 */
package it.com.tormevex.servicedesk.confluence;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.servicedesk.agent.ViewIssue;
import com.atlassian.servicedesk.issue.kb.KbArticle;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluenceSpaceFixture;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluenceUserFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.test.utils.ConfluenceConfiguration;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.CreateReciprocalAppLinkRuleOld;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
@Ignore ("JSDS-792 these tests are being replaced with WireMock and contract tests")
@Category (CanAffectOtherTests.class)
public class TestPanelCreateKb extends BaseServiceDeskWebDriverTest
{
    // Expected Confluence base URL for each article in the panel.
    private static final String confluenceUrl = ConfluenceConfiguration.CONFLUENCE_URL;

    @Fixture
    ConfluenceUserFixture  CONFLUENCE_USER = new ConfluenceUserFixture();
    @Fixture
    UserFixture            ADMIN           = UserFixture.createUser().confluenceUser(CONFLUENCE_USER).build();
    @Fixture
    ConfluenceSpaceFixture KB_SPACE        = ConfluenceSpaceFixture.builder().build();
    // ADMIN holds both admin and agent roles, which the agent issue view needs.
    @Fixture
    SDProjectFixture       project         = SDProjectFixture.createProject(ADMIN).withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT).build();

    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new CreateReciprocalAppLinkRuleOld(environmentData(), ConfluenceConfiguration.CONFLUENCE_PRODUCT));

    @Rule
    public TestRule testRule = baseServiceDeskWebDriverRule;

    @Before
    public void setUpTest()
    {
        // Links before every test, so the panel always has a space to draw articles from.
        backdoor.kbBackdoorClient().linkServiceDeskToSpaceUsingPrimaryAppLink(project.get().getProjectKey(), KB_SPACE.get().getKey());
    }

    @Test
    public void testCreateKbArticleIntegration()
    {
        // The summary doubles as the source of the expected article title checked below.
        IssueCreateResponse issueCreateResponse = backdoor.issues().createIssue(project.get().getProjectKey(), "I need a computer to buy a printer");

        // Signs the browser into Confluence before the service desk login, so the driver holds a
        // Confluence session when the issue view loads.
        loginToConfluenceAs(ADMIN);
        ViewIssue issue = login(ADMIN, ViewIssue.class, issueCreateResponse.key());

        // Opens the issue again and reads the article list from that fresh page.
        List<KbArticle> kbArticles = product.goTo(ViewIssue.class, issueCreateResponse.key()).getKBWebPanel().getKbArticles();
        Assert.assertThat(kbArticles, Matchers.hasSize(1));

        KbArticle kbArticle = kbArticles.get(0);
        // Expected title is the issue summary with " (article)" appended.
        Assert.assertThat(kbArticle.getTitle(), Matchers.is("I need a computer to buy a printer (article)"));
        Assert.assertThat(kbArticle.getConfluenceBaseUrl(), Matchers.is(confluenceUrl));
    }

    // Reads the base URL Confluence stores for itself over RPC, then opens it in the Confluence
    // product's driver with the user's name and password as os_username and os_password query
    // parameters to log that user in.
    private void loginToConfluenceAs(UserFixture user)
    {
        String confluenceStoredBaseUrl = (String) ConfluenceConfiguration.CONFLUENCE_RPC.getAdminSession().getSystemComponent().getServerInfo().get("baseUrl");
        String confluenceUrlWithLoginParams = confluenceStoredBaseUrl + "?os_username=" + user.get().getUsername() + "&os_password=" + user.get().getPassword();
        ConfluenceConfiguration.CONFLUENCE_PRODUCT.getTester().getDriver().getDriver().navigate().to(confluenceUrlWithLoginParams);
    }
}

package it.com.tormevex.servicedesk.webdriver.kb;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.servicedesk.agent.ViewIssue;
import com.atlassian.servicedesk.issue.kb.KbArticle;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.test.utils.EnvironmentDataFactory;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.matching.UrlPattern;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.WireMockUtil;
import it.com.tormevex.servicedesk.util.rule.MockedConfluenceRule;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class PanelCreateKbWebDriverTest extends BaseServiceDeskWebDriverTest {
    /**
     * Must match the "abc" path segment in the search URL pattern below, or the stub never
     * answers.
     */
    private static final String SPACE_KEY = "abc";
    private static final String DUMMY_PAGE_TITLE = "Enabling Public Signup and CAPTCHA";

    @Fixture
    private final UserFixture ADMIN = UserFixture.createUser().build();

    @Fixture
    private final SDProjectFixture project = SDProjectFixture.createProject(ADMIN)
        .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
        .build();

    @ClassRule
    public static MockedConfluenceRule mockedConfluenceRule = new MockedConfluenceRule(EnvironmentDataFactory.getEnvironmentData());

    /**
     * The project has to be linked to the space before each test, so that the issue view queries
     * the mocked Confluence.
     */
    @Before
    public void setUpTest() {
        // Link the SD project with the project allocated to the fake PrimaryAppLink
        backdoor.kbBackdoorClient().linkServiceDeskToSpaceUsingPrimaryAppLink(project.get().getProjectKey(), SPACE_KEY);
    }

    @Test
    public void testCreateKbArticleIntegration() {

        // Create the issue using backdoor and get the returned key, to add the right mappings to wiremock
        IssueCreateResponse issueCreateResponse = backdoor.issues().createIssue(project.get().getProjectKey(),"I need a computer to buy a printer");

        // The URL that the search request to confluence will target: it is expected to return empty
        UrlPattern issueTitleSearch = WireMock.urlMatching("/rest/knowledge-base/1.0/search/abc\\?type=page&queryString=I\\+need\\+a\\+computer\\+to\\+buy\\+a\\+printer.*");
        // The panel searches as soon as the issue is shown, so the empty reply has to be in place
        // before login.
        WireMockUtil.addJSONMappingForGET(mockedConfluenceRule.getWiremockServer(), issueTitleSearch, "confluence-kb/rest-knowledge-base-1-0-search-empty.json");

        // Log in and create the KB article from the issue view
        ViewIssue issue = login(ADMIN, ViewIssue.class, issueCreateResponse.key());
        issue.createKb(DUMMY_PAGE_TITLE);

        // The URL that the search request to confluence will target _after_ the kb article is created
        WireMockUtil.addJSONMappingForGET(mockedConfluenceRule.getWiremockServer(), issueTitleSearch,"confluence-kb/issue-view-page-title-search.json");
        // Opening the issue again reloads the panel, so it hits the new stub.
        List<KbArticle> kbArticles = product.goTo(ViewIssue.class, issueCreateResponse.key()).getKBWebPanel().getKbArticles();

        Assert.assertThat(kbArticles, Matchers.hasSize(1));
        // Passes only if the stubbed search reply carries this title.
        Assert.assertThat(kbArticles.get(0).getTitle(), Matchers.is(DUMMY_PAGE_TITLE));
    }
}

/*
 * Drives the knowledge-base search from an agent's issue view against a WireMock server run by the
 * mocked Confluence class rule. Before each test the project is linked to space AS and a
 * TraceContext is bound. The test stubs two search URLs, creates an issue, opens it, waits for a
 * trace event, searches for JIRA, opens the article with the matching title and shares it into the
 * comment box. One stub matches a search whose query is the created issue's summary, so the
 * summary and that stub's pattern must stay in step.
 */
package it.com.tormevex.servicedesk.webdriver.kb;

import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.servicedesk.agent.ViewIssue;
import com.atlassian.servicedesk.issue.kb.KBWebPanel;
import com.atlassian.servicedesk.issue.kb.SearchKbInlineDialog;
import com.atlassian.servicedesk.issue.kb.SearchKbInlineDialogResult;
import com.atlassian.servicedesk.issue.kb.ShareableViewKbArticleDialog;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.test.utils.EnvironmentDataFactory;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.matching.UrlPattern;

import io.atlassian.fugue.Iterables;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.WireMockUtil;
import it.com.tormevex.servicedesk.util.rule.MockedConfluenceRule;

import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class IssueViewSearchWebDriverTest extends BaseServiceDeskWebDriverTest
{
    /**
     * Shared by the whole class; the test adds its stubs to this rule's WireMock server.
     */
    @ClassRule
    public static MockedConfluenceRule mockedConfluenceRule = new MockedConfluenceRule(EnvironmentDataFactory.getEnvironmentData());
    private static final String KB_SPACE_KEY = "AS";
    /**
     * The search term and the expected title are both JIRA, and the keyword stub's pattern
     * requires queryString=JIRA, so changing KB_SEARCH means changing that pattern as well.
     */
    private static final String KB_SEARCH = "JIRA";
    private static final String KB_PAGE_TITLE = "JIRA";
    private static final String KB_PAGE_ID = "34837";

    private TraceContext traceContext;

    @Fixture
    private final UserFixture ADMIN = UserFixture.createUser().build();

    @Fixture
    private final SDProjectFixture project = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @Before
    public void setup()
    {
        // Both stub URLs search space AS, so the key linked here and KB_SPACE_KEY must match the
        // paths stubbed in the test.
        backdoor.kbBackdoorClient().linkServiceDeskToSpaceUsingPrimaryAppLink(project.get().getProjectKey(), KB_SPACE_KEY);
        traceContext = product.getPageBinder().bind(TraceContext.class);
    }

    @Test
    public void testSearchKbArticleIntegration()
    {
        // Matches a search on the issue summary: spaces arrive encoded as plus signs, which the
        // regex escapes, and the trailing .* accepts further parameters. For example,
        // queryString=I+need+a+computer+to+buy+a+printer&limit=5 matches.
        UrlPattern issueTitleSearch = WireMock.urlMatching("/rest/knowledge-base/1.0/search/AS\\?type=page&queryString=I\\+need\\+a\\+computer\\+to\\+buy\\+a\\+printer.*");
        UrlPattern keywordSearch = WireMock.urlMatching("/rest/knowledge-base/1.0/search/AS.*queryString=JIRA.*");
        WireMockUtil.addJSONMappingForGET(mockedConfluenceRule.getWiremockServer(), issueTitleSearch, "confluence-kb/issue-view-page-title-search.json");
        WireMockUtil.addJSONMappingForGET(mockedConfluenceRule.getWiremockServer(), keywordSearch, "confluence-kb/issue-view-keyword-search.json");

        // The summary must be exactly the text the title stub expects, word for word.
        final IssueCreateResponse issueCreateResponse = backdoor.issues().createIssue(project.get().getProjectKey(), "I need a computer to buy a printer");
        // The checkpoint is taken before login, so waitFor counts only trace events raised after
        // this point and not ones left over from an earlier page.
        final Tracer checkpoint = traceContext.checkpoint();
        final ViewIssue viewIssuePage = login(ADMIN, ViewIssue.class, issueCreateResponse.key());
        KBWebPanel kbWebPanel = viewIssuePage.getKBWebPanel();
        // Waits until the panel has added its dialogs to the page; clicking search before then
        // could find no dialog to open.
        traceContext.waitFor(checkpoint, "kb.panel.dialogs.added.to.page");

        SearchKbInlineDialog searchKbInlineDialog = kbWebPanel.clickSearchKb();

        List<SearchKbInlineDialogResult> searchKbInlineDialogResults = searchKbInlineDialog.searchExpectingResults(KB_SEARCH);

        assertThat("KB search in the issue view finds some articles", searchKbInlineDialogResults.size(), greaterThan(0));

        // Picks the result with the exact title; findFirst gives an empty Option when none
        // matches, and the next assertion fails the test before get is reached.
        Option<SearchKbInlineDialogResult> result = Iterables.findFirst(searchKbInlineDialogResults, r -> r.getTitle().equals(KB_PAGE_TITLE));
        assertThat("KB search in the issue view finds the expected article", result.isDefined(), is(true));

        ShareableViewKbArticleDialog viewKbArticleDialog = result.get().clickArticle();
        // The page id is written literally and equals KB_PAGE_ID; the check compares only the end
        // of the iframe URL, so any host or context path before it is accepted.
        String expectedIframeUrl = "/plugins/servlet/remotepageview?pageId=34837";

        assertThat("KB search article view dialog has the correct title", viewKbArticleDialog.getTitle(), is(KB_PAGE_TITLE));
        assertThat("KB dialog iframe points to the correct URL", viewKbArticleDialog.getIframeUrl(), endsWith(expectedIframeUrl));

        // Sharing writes a customer KB link into the issue's comment box, which the last assertion
        // checks by its path alone.
        viewKbArticleDialog.shareArticle();

        assertThat("KB link is shared in the comment textarea", viewIssuePage.getCurrentComment(), containsString("servicedesk/customer/kb/view"));
    }
}

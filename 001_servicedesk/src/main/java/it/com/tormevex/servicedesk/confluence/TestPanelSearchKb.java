/*
 * Drives the knowledge-base search in an agent's issue view and checks the whole path from search
 * to share. The fixtures create a Confluence page in KB_SPACE, and setUpTest links the project to
 * that space using the primary app link that the class rule chain set up. The test searches by the
 * page title and picks the result with that exact title. It opens the result, checks the dialog's
 * title and iframe URL, and then shares the article. Unlike the comment-link test, it does not
 * recreate or delete app links around each test.
 */
package it.com.tormevex.servicedesk.confluence;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.servicedesk.agent.ViewIssue;
import com.atlassian.servicedesk.issue.kb.KBWebPanel;
import com.atlassian.servicedesk.issue.kb.SearchKbInlineDialog;
import com.atlassian.servicedesk.issue.kb.SearchKbInlineDialogResult;
import com.atlassian.servicedesk.issue.kb.ShareableViewKbArticleDialog;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluencePageFixture;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluenceSpaceFixture;
import com.atlassian.servicedesk.test.runner.fixtures.ConfluenceUserFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.test.utils.ConfluenceConfiguration;

import io.atlassian.fugue.Iterables;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.CreateReciprocalAppLinkRuleOld;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.hamcrest.Matchers;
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
public class TestPanelSearchKb extends BaseServiceDeskWebDriverTest
{
    @Fixture
    ConfluenceUserFixture CONFLUENCE_USER = new ConfluenceUserFixture();

    @Fixture
    UserFixture ADMIN = UserFixture.createUser()
            .confluenceUser(CONFLUENCE_USER)
            .build();

    @Fixture
    ConfluenceSpaceFixture KB_SPACE = ConfluenceSpaceFixture.builder().build();

    @Fixture
    SDProjectFixture project = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .build();

    // The page is created in KB_SPACE by CONFLUENCE_USER, the same Confluence user that ADMIN is
    // tied to.
    @Fixture
    ConfluencePageFixture KB_PAGE = ConfluencePageFixture.builder()
            .forSpace(KB_SPACE)
            .forUser(CONFLUENCE_USER)
            .build();

    // RuleChain starts the outer rule first, so the data restore runs before the reciprocal app
    // link rule.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new CreateReciprocalAppLinkRuleOld(environmentData(),
                    (TestedProduct) ConfluenceConfiguration.CONFLUENCE_PRODUCT));

    @Rule
    public TestRule testRule = baseServiceDeskWebDriverRule;

    @Before
    public void setUpTest()
    {
        // Relies on the app link made by the class rule, since this class never creates links
        // itself.
        backdoor.kbBackdoorClient().linkServiceDeskToSpaceUsingPrimaryAppLink(project.get().getProjectKey(),
                KB_SPACE.get().getKey());
    }

    @Test
    public void testSearchKbArticleIntegration()
    {
        // The issue only gives the view a place to open; its summary is not used in the search.
        IssueCreateResponse issueCreateResponse = backdoor.issues().createIssue(project.get().getProjectKey(),
                "I need a computer to buy a printer");

        ViewIssue issue = login(ADMIN, ViewIssue.class, issueCreateResponse.key());

        KBWebPanel kbWebPanel = issue.getKBWebPanel();

        SearchKbInlineDialog searchKbInlineDialog = kbWebPanel.clickSearchKb();

        // The query is the fixture page's title, which the later match and dialog assertions also
        // use.
        List<SearchKbInlineDialogResult> searchKbInlineDialogResults =
                searchKbInlineDialog.searchExpectingResults(KB_PAGE.get().getTitle());

        // Checked on its own, so a search that returns nothing fails with a message that differs
        // from a search that returns other articles.
        Assert.assertThat("KB search in the issue view finds some articles",
                searchKbInlineDialogResults.size(),
                Matchers.greaterThan(0));

        // Find the result whose title matches the page
        Option<SearchKbInlineDialogResult> foundResult = Iterables.findFirst(
                searchKbInlineDialogResults,
                result -> result.getTitle().equals(KB_PAGE.get().getTitle()));

        // Checked before get on the next line, so a missing match fails with this message rather
        // than at the get call.
        Assert.assertThat("KB search in the issue view finds the expected article", foundResult.isDefined(), Matchers.is(true));

        ShareableViewKbArticleDialog viewKbArticleDialog = foundResult.get().clickArticle();

        // The page id is appended in its serialised form; for a page with id 12345 this gives
        // CONFLUENCE_URL followed by /plugins/servlet/remotepageview?pageId=12345.
        String expectedIframeUrl =
                ConfluenceConfiguration.CONFLUENCE_URL
                        + "/plugins/servlet/remotepageview?pageId=" + KB_PAGE.get().getId().serialise();

        // Assert view article dialog contains the same title as the page
        Assert.assertThat("KB search article view dialog has the correct title", viewKbArticleDialog.getTitle(), Matchers.is(KB_PAGE.get().getTitle()));

        Assert.assertThat("KB dialog iframe points to the correct URL", viewKbArticleDialog.getIframeUrl(), Matchers.is(expectedIframeUrl));

        // Sharing puts the article link into the issue's comment box, which the next assertion
        // reads back.
        viewKbArticleDialog.shareArticle();

        // Only the customer KB view path is checked, not the page id or the query parameters of
        // the shared link.
        Assert.assertThat("KB link is shared in the comment textarea", issue.getCurrentComment(), Matchers.containsString("servicedesk/customer/kb/view"));
    }
}

/*
 * Checks that a KB share link posted as an issue comment opens the article in a dialog on the
 * agent issue view. Before each test the project is linked to space ABC and the app link id is
 * read from the mocked Confluence rule. The test builds a wiki-style link carrying that id, posts
 * it as a comment through the REST backdoor, logs in and clicks the link by its text. setUpTest
 * must run first, because the share URL embeds appLinkId.
 */
package it.com.tormevex.servicedesk.webdriver.kb;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.util.UrlBuilder;
import com.atlassian.servicedesk.agent.ViewIssue;
import com.atlassian.servicedesk.issue.kb.ViewKbArticleDialog;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.ServiceDeskIntegrationTestSetupUtils;
import it.com.tormevex.servicedesk.util.rule.MockedConfluenceRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture.createProject;
import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.rules.RuleChain.outerRule;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class KbLinksInIssueCommentsWebDriverTest extends BaseServiceDeskWebDriverTest
{
    /**
     * Kept as a plain static and registered through the class rule below; it is declared first
     * because static fields are initialised in the order written, so it is set when that rule is
     * built.
     */
    private static final MockedConfluenceRule mockedConfluence = new MockedConfluenceRule(ServiceDeskIntegrationTestSetupUtils.getEnvironmentData());

    private final String SPACE_KEY = "ABC";
    /**
     * Twenty random letters and digits per test instance, so the link text is unique on the page
     * and serves both to find the link and to check the dialog title.
     */
    private final String LINK_TEXT = randomAlphanumeric(20);
    private final String PAGE_ID = "99999";

    private String appLinkId;

    @Fixture
    private final UserFixture ADMIN = createUser().build();

    @Fixture
    private final SDProjectFixture PROJECT = createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @ClassRule
    public static TestRule classRule = outerRule(mockedConfluence);

    @Before
    public void setUpTest()
    {
        backdoor.kbBackdoorClient().linkServiceDeskToSpaceUsingPrimaryAppLink(PROJECT.get().getProjectKey(), SPACE_KEY);
        // appLinkId stays null until this runs, and createConfluenceShareUrl puts it into the
        // link's applicationId parameter.
        appLinkId = mockedConfluence.getAppLinkId();
    }

    @Test
    public void testClickKbLinkIssueComment()
    {
        IssueCreateResponse issue = backdoor.issues().createIssue(PROJECT.get().getProjectKey(), "I need a computer to buy a printer");
        String linkContent = createConfluenceShareUrl(LINK_TEXT, PAGE_ID, issue);
        createComment(issue.key, linkContent);

        ViewIssue viewIssuePage = login(ADMIN, ViewIssue.class, issue.key());

        ViewKbArticleDialog viewKbArticleDialog = viewIssuePage.clickKbCommentLinkWithText(LINK_TEXT);

        assertThat(viewKbArticleDialog.getTitle(), is(LINK_TEXT));
        // The dialog shows the article in a remote page view iframe keyed by PAGE_ID, not the
        // share URL that was clicked.
        assertThat(viewKbArticleDialog.getIframeUrl(), endsWith("/plugins/servlet/remotepageview?pageId=" + PAGE_ID));
    }

    /**
     * Posts the body as a new comment on the issue with the given key through the REST backdoor,
     * without using the UI.
     */
    private void createComment(String key, String body)
    {
        Comment comment = new Comment();
        comment.body = body;
        backdoor.commentClient().post(key, comment);
    }

    /**
     * Appends the kb/view path and page id to the base URL, adds the app link id, title, issue key
     * and portal id as query parameters, then wraps the result in wiki markup. Example: text abc,
     * page 99999 and issue SD-1 give
     * [abc|<base>/servicedesk/customer/kb/view/99999?applicationId=...&title=abc&requestKey=SD-1&portalId=...].
     */
    private String createConfluenceShareUrl(String text, String pageId, IssueCreateResponse issue)
    {
        String baseUrl = ServiceDeskIntegrationTestSetupUtils.getEnvironmentData().getBaseUrl().toExternalForm();
        String shareUrl = baseUrl + "/servicedesk/customer/kb/view/" + pageId;
        UrlBuilder urlBuilder = new UrlBuilder(shareUrl);
        urlBuilder.addParameter("applicationId", appLinkId);
        urlBuilder.addParameter("title", text);
        urlBuilder.addParameter("requestKey", issue.key);
        urlBuilder.addParameter("portalId", PROJECT.get().getPortalId());
        shareUrl = urlBuilder.asUrlString();
        // The [text|url] form renders as a link whose visible text is the random LINK_TEXT that
        // the test clicks.
        return "[" + text + "|" + shareUrl + "]";
    }
}

/*
 * Checks that a knowledge-base share link posted as an issue comment opens a KB article dialog
 * whose iframe points at the Confluence remote page view. Before each test, setUpTest deletes and
 * recreates the app links, stores the new link id in appLinkId, and then links the project to the
 * KB space. The test reads appLinkId when it builds the share URL, so that URL is only correct
 * after setUpTest has run. The test posts the link through the backdoor, opens the issue as ADMIN,
 * clicks the link by its text and checks the dialog. tearDown deletes the app links again.
 */
package it.com.tormevex.servicedesk.confluence;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.util.UrlBuilder;
import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.servicedesk.agent.ViewIssue;
import com.atlassian.servicedesk.issue.kb.ViewKbArticleDialog;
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

import org.apache.commons.lang3.RandomStringUtils;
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
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
@Category (CanAffectOtherTests.class)
public class TestPanelKbCommentView extends BaseServiceDeskWebDriverTest
{
    // Twenty random alphanumeric characters, set for each test instance; the link is found by this
    // text and the dialog title must equal it, so a unique value keeps it from matching any other
    // link on the page.
    final String LINK_TEXT = RandomStringUtils.randomAlphanumeric(20);

    // Put into both the share URL path and the expected iframe URL, so the assertion checks that
    // this id is carried from one to the other.
    final String PAGE_ID = "99999";

    // Set in setUpTest and sent as the applicationId parameter of the share URL; it is null until
    // setUpTest runs.
    String appLinkId;

    @Fixture
    ConfluenceUserFixture CONFLUENCE_USER = new ConfluenceUserFixture();

    @Fixture
    UserFixture ADMIN = UserFixture.createUser()
            .confluenceUser(CONFLUENCE_USER)
            .build();

    @Fixture
    ConfluenceSpaceFixture KB_SPACE = ConfluenceSpaceFixture.builder().build();

    @Fixture
    SDProjectFixture PROJECT = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .build();

    // RuleChain starts the outer rule first, so the base rule wraps the data restore, which runs
    // before the reciprocal app link rule.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
            .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new CreateReciprocalAppLinkRuleOld(environmentData(),
                    (TestedProduct) ConfluenceConfiguration.CONFLUENCE_PRODUCT));

    @Rule
    public TestRule testRule = baseServiceDeskWebDriverRule;

    // The order matters: the project-to-space link uses the primary app link, so it can only be
    // made after the app links are recreated.
    @Before
    public void setUpTest()
    {
        // Clean app links
        backdoor.appLinksClient().deleteAllAppLinks();

        // Recreate app links
        appLinkId = backdoor.appLinksClient().createReciprocalTrustedAppsLink((TestedProduct)
                ConfluenceConfiguration.CONFLUENCE_PRODUCT);

        backdoor.kbBackdoorClient().linkServiceDeskToSpaceUsingPrimaryAppLink(PROJECT.get().getProjectKey(),
                KB_SPACE.get().getKey());
    }

    @After
    public void tearDown()
    {
        // Deletes the links this test created, because the class is in the CanAffectOtherTests
        // category and leftover links could change later tests.
        backdoor.appLinksClient().deleteAllAppLinks();
    }

    @Test
    public void testClickKbLinkIssueComment()
    {
        IssueCreateResponse issueCreateResponse = backdoor.issues().createIssue(PROJECT.get().getProjectKey(),
                "I need a computer to buy a printer");
        // The share URL needs the issue key, so the issue has to exist first.
        String confluenceShareUrl = createConfluenceShareUrl(LINK_TEXT, PAGE_ID,
                issueCreateResponse);

        // Posting through the REST backdoor puts the link in place without using the comment
        // editor.
        createComment(issueCreateResponse.key, confluenceShareUrl);

        ViewIssue issue = login(ADMIN, ViewIssue.class, issueCreateResponse.key());

        // Finds the anchor by LINK_TEXT, which is the visible text of the wiki-markup link in the
        // comment.
        ViewKbArticleDialog viewKbArticleDialog = issue.clickKbCommentLinkWithText(LINK_TEXT);

        Assert.assertThat(viewKbArticleDialog.getTitle(), Matchers.is(LINK_TEXT));
        // With PAGE_ID 99999 the expected value is CONFLUENCE_URL followed by
        // /plugins/servlet/remotepageview?pageId=99999.
        Assert.assertThat(viewKbArticleDialog.getIframeUrl(), Matchers.is(ConfluenceConfiguration.CONFLUENCE_URL + "/plugins/servlet/remotepageview?pageId=" + PAGE_ID));
    }

    private void createComment(String key, String body)
    {
        // Only the body is set; no other fields are filled in before posting.
        Comment comment = new Comment();
        comment.body = body;

        backdoor.commentClient().post(key, comment);
    }

    // Builds Jira wiki markup for a KB link. For base URL B and page 99999, the path is
    // B/servicedesk/customer/kb/view/99999. UrlBuilder then adds the applicationId, title,
    // requestKey and portalId parameters, and the method wraps the result as [linkText|url].
    private String createConfluenceShareUrl(String linkText, String pageId, IssueCreateResponse issueCreateResponse)
    {
        String pageLink = environmentData().getBaseUrl().toExternalForm()
                + "/servicedesk/customer/kb/view/" + pageId;

        final UrlBuilder urlBuilder = new UrlBuilder(pageLink);
        urlBuilder.addParameter("applicationId", appLinkId);
        urlBuilder.addParameter("title", linkText);
        urlBuilder.addParameter("requestKey", issueCreateResponse.key);
        urlBuilder.addParameter("portalId", PROJECT.get().getPortalId());

        String urlString = urlBuilder.asUrlString();
        // Inside square brackets, the text before the pipe is what the comment shows as the link,
        // which is what clickKbCommentLinkWithText looks for.
        return "[" + linkText + "|" + urlString + "]";
    }
}

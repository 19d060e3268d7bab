/*
 * End-to-end check that a portal knowledge base link in an issue comment opens the article dialog.
 * Before each test every app link is replaced by a new reciprocal trusted-apps link, whose id is
 * kept, and the project is linked to the space. The test creates an issue and posts a wiki-markup
 * comment whose URL carries that app link id, the link text, the issue key and the portal id.
 * Clicking the link must open a dialog titled with the link text whose iframe loads Confluence's
 * remote page view for the same page id.
 */
package it.com.tormevex.servicedesk.confluence;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.util.UrlBuilder;
import com.atlassian.servicedesk.agent.ViewIssue;
import com.atlassian.servicedesk.issue.kb.ViewKbArticleDialog;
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

import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class TestPanelKbCommentView extends BaseServiceDeskWebDriverTest {
    /**
     * Random 20-character alphanumeric label, used both as the link text to click and as the title
     * the dialog must show.
     */
    final String LINK_TEXT = RandomStringUtils.randomAlphanumeric(20);
    /**
     * Fixed page id. The test creates no page with it and only checks that it reaches the dialog's
     * iframe URL.
     */
    final String PAGE_ID = "99999";
    /**
     * Set in setUpTest and read by createConfluenceShareUrl, so the share URL can only be built
     * after setup has run.
     */
    String appLinkId;

    @Fixture
    ConfluenceUserFixture CONFLUENCE_USER = new ConfluenceUserFixture();

    @Fixture
    UserFixture ADMIN = UserFixture.createUser().confluenceUser(CONFLUENCE_USER).build();

    @Fixture
    ConfluenceSpaceFixture KB_SPACE = ConfluenceSpaceFixture.builder(CONFLUENCE_USER)
            .build();

    @Fixture
    SDProjectFixture PROJECT = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
            .around(new CreateReciprocalAppLinkRule(environmentData(), ConfluenceConfiguration.CONFLUENCE_PRODUCT));

    @Rule
    public TestRule testRule = baseServiceDeskWebDriverRule;

    @Before
    public void setUpTest() {
        // Deletes every app link, including the one the class rule created, before a new link is
        // made whose id goes into the share URL.
        backdoor.appLinksClient().deleteAllAppLinks();
        appLinkId = backdoor.appLinksClient().createReciprocalTrustedAppsLink(ConfluenceConfiguration.CONFLUENCE_PRODUCT);
        // Runs after the new app link exists, since it links the space through the primary app
        // link.
        backdoor.kbBackdoorClient().linkServiceDeskToSpaceUsingPrimaryAppLink(PROJECT.get().getProjectKey(), KB_SPACE.get().getKey());
    }

    @After
    public void tearDown() {
        // Removes all app links again so the trusted-apps link does not outlive the test.
        backdoor.appLinksClient().deleteAllAppLinks();
    }

    @Test
    public void testClickKbLinkIssueComment() {
        // create a pretend jira issue
        IssueCreateResponse issueCreateResponse = backdoor.issues().createIssue(PROJECT.get().getProjectKey(), "I need a computer to buy a printer");

        //comment on the issue
        String confluenceShareUrl = createConfluenceShareUrl(LINK_TEXT, PAGE_ID, issueCreateResponse);
        createComment(issueCreateResponse.key, confluenceShareUrl);

        // initial login
        ViewIssue issue = login(ADMIN, ViewIssue.class, issueCreateResponse.key());
        // The link is found by its random text, which appears only in this comment.
        final ViewKbArticleDialog viewKbArticleDialog = issue.clickKbCommentLinkWithText(LINK_TEXT);
        Assert.assertThat(viewKbArticleDialog.getTitle(), Matchers.is(LINK_TEXT));
        // The iframe must point at Confluence's remotepageview servlet with the same page id that
        // went into the portal URL.
        Assert.assertThat(viewKbArticleDialog.getIframeUrl(), Matchers.is(ConfluenceConfiguration.CONFLUENCE_URL + "/plugins/servlet/remotepageview?pageId=" + PAGE_ID));
    }

    private void createComment(String key, String body) {
        Comment comment = new Comment();
        // The body is raw wiki markup, so the [text|url] string built below becomes a link in the
        // comment.
        comment.body = body;
        backdoor.commentClient().post(key, comment);
    }

    private String createConfluenceShareUrl(String linkText, String pageId, IssueCreateResponse issueCreateResponse) {

        // Portal KB view path on this Jira's external base URL, ending in the page id.
        String pageLink = environmentData().getBaseUrl().toExternalForm() + "/servicedesk/customer/kb/view/" + pageId;

        UrlBuilder urlBuilder = new UrlBuilder(pageLink);
        // The query carries the app link id from setup, the link text as title, the issue key and
        // the portal id.
        urlBuilder.addParameter("applicationId", appLinkId);
        urlBuilder.addParameter("title", linkText);
        urlBuilder.addParameter("requestKey", issueCreateResponse.key);
        urlBuilder.addParameter("portalId",  PROJECT.get().getPortalId());

        String urlString = urlBuilder.asUrlString();

        // Wraps text and URL as wiki link markup; text abc and url U give [abc|U].
        return "[" + linkText + "|" + urlString + "]";
    }
}

/*
 * An agent adds one public and one internal comment to a request through the standard issue view,
 * then checks how both appear there and in the customer portal. Fixtures create two users and a
 * project in which the agent is both agent and admin; the request is raised by the admin user. The
 * single test drives the comment form, reloads the issue, and then hands off to the two assertion
 * helpers: first the agent-side view, then the customer-side view.
 */
package it.com.tormevex.servicedesk.webdriver;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.issue.CollapsedComments;
import com.atlassian.servicedesk.issue.CommentAsserter;
import com.atlassian.servicedesk.issue.ExpandedComment;
import com.atlassian.servicedesk.jira.AboutPage;
import com.atlassian.servicedesk.portal.RequestDetailsPage;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerRequestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class InternalCommentsTest extends BaseServiceDeskWebDriverTest
{
    /**
     * Contains user-mention markup, so the displayed text differs from what is typed; the next
     * constant holds the expected rendered form.
     */
    private final String EXT_COM = "This is a response to the customer abcdefghijklmnopqrstuvwxyz from [~admin]";
    /**
     * Same as the typed public comment, but with the mention markup shown as plain text; both the
     * agent and customer checks compare against this.
     */
    private final String EXT_COM_RENDERED = "This is a response to the customer abcdefghijklmnopqrstuvwxyz from admin";
    private final String INT_COM = "This is an internal comment 1234567890";

    @Fixture
    private final UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private final UserFixture agent = UserFixture.createUser().build();

    @Fixture
    private final SDProjectFixture projectCanary = SDProjectFixture.createProject(agent)
            .withUser(agent, UserRole.AGENT, UserRole.ADMIN)
            .withUser(admin, UserRole.ADMIN)
            .build();

    @Fixture
    private final CustomerRequestFixture newAccountRequest = CustomerRequestFixture.createRequest(admin, projectCanary)
            .withSummary("sample")
            .withDescription("help")
            .build();

    @Test
    public void internalCommentHappyPathWithCommentButtons()
    {
        login(agent, AboutPage.class);
        // The issue key is read from the request fixture and reused for both the agent URL and the
        // customer portal URL.
        final String key = newAccountRequest.get().getIssueKey();

        // we use the normal jira issue view for commenting
        product.getTester().gotoUrl(product.getProductInstance().getBaseUrl() + "/browse/" + key);

        // The binding is deferred until bind() is called, after the browser navigation above has
        // been issued.
        CollapsedComments collapsed = product.getPageBinder().delayedBind(CollapsedComments.class).bind();
        ExpandedComment expandedComment = collapsed.focusCommentButtons();
        // Adding a public comment returns the collapsed form, so the buttons must be focused again
        // before the internal comment can be typed.
        CollapsedComments collapsedComment = expandedComment
                .typeComment(EXT_COM)
                .addPublicComment();
        final ExpandedComment expandedCommentForInternal = collapsedComment.focusCommentButtons();
        // Unlike the public comment, this path submits the text and checks the submission in one
        // step.
        expandedCommentForInternal.typeCommentAndSubmitAssertion(INT_COM);

        // we use the normal jira issue view for viewing comments
        product.getTester().gotoUrl(product.getProductInstance().getBaseUrl() + "/browse/" + key);

        final CommentAsserter asserter = product.getPageBinder().bind(CommentAsserter.class);
        assertCommentsAreVisible(asserter);

        assertInternalCommentNotVisibleInCustomerView(key);
    }

    /**
     * The positional checks rely on the comments being listed in creation order: public first,
     * internal second.
     */
    public void assertCommentsAreVisible(CommentAsserter asserter) {
        // the first comment should not be internal, and it should have the submitted comment contents
        MatcherAssert.assertThat(asserter.getFirstCommentContents(), Matchers.is(EXT_COM_RENDERED));
        MatcherAssert.assertThat(asserter.isFirstCommentInternal(), Matchers.is(false));

        // the second should be internal and have the contents submitted
        MatcherAssert.assertThat(asserter.getSecondCommentContents(), Matchers.is(INT_COM));
        MatcherAssert.assertThat(asserter.isSecondCommentInternal(), Matchers.is(true));
    }
    /**
     * The customer portal is addressed by portal id plus issue key, not by the agent URL used
     * above.
     */
    public void assertInternalCommentNotVisibleInCustomerView(String key) {
        // load up the customer view of the issue, the internal comment should not be displayed
        RequestDetailsPage requestDetailsPage = product.getPageBinder()
                .navigateToAndBind(RequestDetailsPage.class, projectCanary.get().getPortalId().toString(), key);

        // The activity stream must be visible before the text checks; otherwise the absence check
        // on the internal comment could pass only because nothing had loaded yet.
        MatcherAssert.assertThat(requestDetailsPage.activityStream.timed().isVisible().byDefaultTimeout(), Matchers.is(true));
        MatcherAssert.assertThat(requestDetailsPage.activityHasText(EXT_COM_RENDERED), Matchers.is(true));
        MatcherAssert.assertThat(requestDetailsPage.activityHasText(INT_COM), Matchers.is(false));
    }
}

/*
 * Checks in a browser that choosing a canned response from the dropdown fills the comment editor
 * and that the submitted comment shows up in the comments list. This is checked in visual mode, in
 * text mode, and with a response whose variables are replaced on insertion. A further test checks
 * that the edit-issue dialog offers the canned-response link on the comment field but not on the
 * description field. The fixtures and the class rule chain are shared by every test. The
 * visual-mode tests read the editor content through getCommentText, which has to step into the
 * editor iframe and back out again.
 */
package it.com.tormevex.servicedesk.webdriver.cannedresponses;

import com.atlassian.jira.plugin.issuenav.pageobjects.EditDialog;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.cannedresponses.CannedResponsesDropdown;
import com.atlassian.servicedesk.cannedresponses.CommentsList;
import com.atlassian.servicedesk.issue.CollapsedComments;
import com.atlassian.servicedesk.issue.ExpandedComment;
import com.atlassian.servicedesk.issue.SDIssuePage;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.util.ClickableHelper;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class SelectCannedResponsesTest extends BaseCannedResponseWebDriverTest
{
    // RuleChain makes the async-upgrade flag rule the outer one, so it takes effect before the
    // variable-substitution flag rule and is undone after it. Both flags are on while the tests
    // run.
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new ServiceDeskAsyncUpgradeTaskFeatureFlagRule
                    (backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES())))
            .around(new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES_VARIABLE_SUBSTITUTION())));

    @Fixture
    protected static CannedResponseFixture cannedResponse1 = CannedResponseFixture.createCannedResponse(testProject)
            .withCreator(adminFixture)
            .withTitle("simple")
            .withText("simple canned response")
            .enabled().build();

    @Fixture
    protected static CannedResponseFixture cannedResponse2 = CannedResponseFixture.createCannedResponse(testProject)
            .withCreator(adminFixture)
            .withTitle("more")
            .withText("here is much more longer than simple canned response")
            .enabled().build();

    @Fixture
    protected static CannedResponseFixture cannedResponse3 = CannedResponseFixture.createCannedResponse(testProject)
            .withCreator(adminFixture)
            .withTitle("complex title and body")
            .withText("body and a title for a canned response could be more complex")
            .enabled().build();

    @Fixture
    protected static CannedResponseFixture cannedResponse4 = CannedResponseFixture.createCannedResponse(testProject)
            .withCreator(adminFixture)
            .withTitle("*complex* title and _body_")
            .withText("_body_ and a _title_ for a *canned response* can contain markup")
            .enabled().build();

    @Fixture
    protected static CannedResponseFixture cannedResponse5 = CannedResponseFixture.createCannedResponse(testProject)
            .withCreator(adminFixture)
            .withTitle("disabled response")
            .withText("this response should be simply disabled now")
            .disabled().build();

    // The ${...} placeholders are kept literal here. The variables test builds its expected
    // comment text by replacing each placeholder with a concrete value.
    private static final String CANNEDRESPONSE_WITH_VARIABLES = "Reporter: ${issue.reporter.name}, Status: ${request.status}, Issue Key: ${issue.key}";

    @Fixture
    protected static CannedResponseFixture cannedResponse6 = CannedResponseFixture.createCannedResponse(testProject)
            .withCreator(adminFixture)
            .withTitle("Using dynamic variables")
            .withText(CANNEDRESPONSE_WITH_VARIABLES)
            .enabled().build();

    // The visual editor renders inside an iframe, so its text cannot be read from the main
    // document. The method switches the driver into the first iframe found, reads the text of
    // body#tinymce, and returns it.
    private String getCommentText()
    {
        product.getTester().getDriver().switchTo().frame(product.getTester().getDriver().findElement(By.cssSelector("iframe")));
        String commentText = product.getTester().getDriver().findElement(By.cssSelector("body#tinymce")).getText();
        // The driver has to switch back to the main document, otherwise later lookups of page
        // objects outside the iframe would search inside the editor frame.
        product.getTester().getDriver().switchTo().defaultContent();
        return commentText;
    }

    @Test
    public void create_comment_in_visual_mode_with_canned_response_content_from_issue_details_view()
    {
        login(admin.getUsername(), admin.getPassword(), SDIssuePage.class, issueKey);

        CollapsedComments collapsedComment = product.getPageBinder().bind(CollapsedComments.class);
        ExpandedComment expandedComment = collapsedComment.focusCommentButtons();
        expandedComment.switchToVisualMode();

        CannedResponsesDropdown dropdown = product.getPageBinder().bind(CannedResponsesDropdown.class, By.id("addcomment"));
        dropdown.open();
        // In this class, searching for "simple" can match the "simple" and "more" fixtures;
        // searchAndSelect decides which one is inserted.
        dropdown.searchAndSelect("simple");

        final CommentsList commentsList = product.getPageBinder().bind(CommentsList.class);

        // The editor text is captured before submitting, so the test compares the comment as it
        // was actually inserted rather than hard-coding the fixture text.
        final String commentText = getCommentText();
        expandedComment.submit(expandedComment.getExternalSubmitButton());

        Poller.waitUntilTrue(commentsList.getCommentWithContent(commentText).timed().isVisible());
    }

    @Test
    public void create_comment_in_text_mode_with_canned_response_content_from_issue_details_view()
    {
        login(admin.getUsername(), admin.getPassword(), SDIssuePage.class, issueKey);

        CollapsedComments collapsedComment = product.getPageBinder().bind(CollapsedComments.class);
        ExpandedComment expandedComment = collapsedComment.focusCommentButtons();
        expandedComment.switchToTextMode();

        CannedResponsesDropdown dropdown = product.getPageBinder().bind(CannedResponsesDropdown.class, By.id("addcomment"));
        dropdown.open();
        dropdown.searchAndSelect("simple");

        final CommentsList commentsList = product.getPageBinder().bind(CommentsList.class);

        // Text mode has no iframe to read. The test switches to visual mode to read the content
        // with getCommentText and then back to text mode, so that the submission still happens
        // from text mode, which is what this test covers.
        expandedComment.switchToVisualMode();
        final String commentText = getCommentText();
        expandedComment.switchToTextMode();

        expandedComment.submit(expandedComment.getExternalSubmitButton());

        Poller.waitUntilTrue(commentsList.getCommentWithContent(commentText).timed().isVisible());
    }

    @Test
    public void verify_canned_response_menu_item_is_not_rendered_on_issue_description_field()
    {
        SDIssuePage sdIssuePage = login(admin.getUsername(), admin.getPassword(), SDIssuePage.class, issueKey);

        EditDialog editDialog = sdIssuePage.openEditDialog();

        // Checking the comment field first shows that the dialog has loaded the canned-response
        // link at all. Without that, the absence check on the description field could pass simply
        // because the dialog had not rendered yet.
        Poller.waitUntilTrue("Canned Responses menu item is rendered on the comment field",
                editDialog.find(By.cssSelector(".sd-comment-field #crLink")).timed().isVisible());

        Poller.waitUntilFalse("The description field shouldn't have a Canned Responses menu item",
                editDialog.find(By.cssSelector("div[field-id='description'] #crLink")).timed().isPresent());

        // The dialog is cancelled only if its cancel link exists, so the page is left without an
        // open dialog either way.
        ClickableHelper.clickIfExists(product.getTester().getDriver(), By.cssSelector("#edit-issue-dialog a.cancel"));
    }

    @Test
    public void create_comment_in_text_mode_with_canned_response_containing_variables()
    {
        login(admin.getUsername(), admin.getPassword(), SDIssuePage.class, issueKey);

        CollapsedComments collapsedComment = product.getPageBinder().bind(CollapsedComments.class);
        ExpandedComment expandedComment = collapsedComment.focusCommentButtons();
        expandedComment.switchToTextMode();

        CannedResponsesDropdown dropdown = product.getPageBinder().bind(CannedResponsesDropdown.class, By.id("addcomment"));
        dropdown.open();
        // "variable" matches only the "Using dynamic variables" title among the fixtures in this
        // class.
        dropdown.searchAndSelect("variable");

        final CommentsList commentsList = product.getPageBinder().bind(CommentsList.class);
        // The expected comment is built from the template: the reporter placeholder becomes the
        // admin username, the status placeholder becomes "Waiting for support", and the key
        // placeholder becomes issueKey. For example, with issueKey "SD-1" the key part reads
        // "Issue Key: SD-1". replaceAll treats the patterns as regular expressions, so "$" and "{"
        // are escaped.
        String commentText = CANNEDRESPONSE_WITH_VARIABLES.replaceAll("\\$\\{issue.reporter.name}", admin.getUsername())
                .replaceAll("\\$\\{request.status}", "Waiting for support")
                .replaceAll("\\$\\{issue.key}", issueKey);

        expandedComment.submit(expandedComment.getExternalSubmitButton());
        Poller.waitUntilTrue(commentsList.getCommentWithContent(commentText).timed().isVisible());
    }
}

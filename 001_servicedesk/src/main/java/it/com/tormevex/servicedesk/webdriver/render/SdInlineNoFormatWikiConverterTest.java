/*
 * WebDriver tests that the sd-inline-noformat wiki macro keeps its content unformatted when a
 * request is rendered and when a comment moves between the text and visual editors. A class rule
 * turns on the no-format renderer feature flag. Fixtures create an admin user, a project where
 * that user is admin and agent, and a request whose description wraps bold markup in the macro.
 * Each test logs in, checks the rendered description, types wiki into the text-mode comment box,
 * presses keys in visual mode through appendCommentTextVisualModel, switches back and compares the
 * wiki text exactly. tearDown cancels any comment editor left open.
 */
package it.com.tormevex.servicedesk.webdriver.render;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.issue.CollapsedComments;
import com.atlassian.servicedesk.issue.ExpandedComment;
import com.atlassian.servicedesk.issue.SDIssuePage;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerRequestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.ClickableHelper;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class SdInlineNoFormatWikiConverterTest extends BaseServiceDeskWebDriverTest
{
    /**
     * Enables the no-format renderer flag through the testkit backdoor for every test in this
     * class.
     */
    @ClassRule public static TestRule classRule = new FeatureFlagRule(backdoor.getTestkit(),
            Sets.newHashSet(SDIntegrationTestFeatureFlags.NO_FORMAT_RENDERER()));

    @Fixture
    private static UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private static SDProjectFixture testProject = SDProjectFixture
            .createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    /**
     * Thirty random letters make the description unique, and because they are only letters they
     * add no wiki markup of their own.
     */
    private static final String DESCRIPTION_RANDOM = RandomStringUtils.randomAlphabetic(30);

    /**
     * The description puts *random* inside the macro, so a renderer that ignored the macro would
     * show it as bold instead of literal asterisks.
     */
    @Fixture
    private static CustomerRequestFixture requestFixture = CustomerRequestFixture
            .createRequest(admin, testProject)
            .withSummary("Test issue " + RandomStringUtils.randomAlphabetic(10))
            .withDescription("Sample {sd-inline-noformat}*"+DESCRIPTION_RANDOM+"*{sd-inline-noformat}")
            .build();

    @After
    public void tearDown()
    {
        // clickIfExists is used because a test may end with no open comment editor, and a plain
        // click would then fail the teardown.
        ClickableHelper.clickIfExists(product.getTester().getDriver(), By.cssSelector(".sd-comment-buttons button.cancel"));
    }

    /**
     * Switches to visual mode and enters the first iframe on the page, taken here to be the editor
     * body. It clicks the body to focus it, so the keys go to the editor and arrow moves start
     * from where the click put the caret. It then sends the keys and returns to the main document.
     */
    private void appendCommentTextVisualModel(final ExpandedComment expandedComment, final CharSequence... keys)
    {
        expandedComment.switchToVisualMode();
        product.getTester().getDriver().switchTo().frame(product.getTester().getDriver().findElement(By.cssSelector("iframe")));
        final WebElement element = product.getTester().getDriver().findElement(By.cssSelector("body#tinymce"));

        element.click();
        element.sendKeys(keys);
        // Without this switch, later page-object lookups such as switchToTextMode would search
        // inside the iframe and not find their elements.
        product.getTester().getDriver().switchTo().defaultContent();
    }

    private void verifyDescriptionNotFormatted(SDIssuePage sdIssuePage)
    {
        // The expected text drops the macro tags and keeps the asterisks, e.g. "Sample *" +
        // letters + "*" rather than the letters shown in bold.
        Assert.assertThat("Description is not formatted", sdIssuePage.getDescription(), CoreMatchers.is("Sample *"+DESCRIPTION_RANDOM+"*"));
    }

    @Test
    public void create_comment_in_text_mode_with_format_switch_to_visual_and_back()
    {
        final SDIssuePage sdIssuePage = login(admin, SDIssuePage.class, requestFixture.get().getIssueKey());
        verifyDescriptionNotFormatted(sdIssuePage);

        CollapsedComments collapsedComment = product.getPageBinder().bind(CollapsedComments.class);
        final ExpandedComment expandedComment = collapsedComment.focusCommentButtons();

        // Makes typing go into the wiki textarea whichever tab the editor opened on.
        if (!expandedComment.isTextModeTab())
        {
            expandedComment.switchToTextMode();
        }

        // The blank line inside the macro makes its content span two paragraphs, and it also holds
        // emphasis and HTML tags that must stay literal.
        final String text = "Add some text {sd-inline-noformat}*bold*\n\n_here_ now <b>html_bold</b>{sd-inline-noformat} and stop!";

        expandedComment.typeComment(text);
        // Confirms the textarea holds exactly what was typed before any conversion, so a later
        // mismatch can only come from the mode round trip.
        Assert.assertThat("Text mode has expected wiki", expandedComment.getEnabledCommentTextarea().getAttribute("value"), CoreMatchers.is(text));

        appendCommentTextVisualModel(expandedComment, Keys.ARROW_UP, Keys.ARROW_UP, Keys.ARROW_UP, Keys.ARROW_UP, Keys.ARROW_DOWN, Keys.ARROW_DOWN, Keys.ARROW_DOWN, Keys.ARROW_DOWN, Keys.RETURN, Keys.RETURN, "new text");

        expandedComment.switchToTextMode();

        Assert.assertThat("Text mode has expected wiki after switch back to text mode", expandedComment.getEnabledCommentTextarea().getAttribute("value"),
                CoreMatchers.is("Add some text {sd-inline-noformat}*bold*\n\n_here_\u00A0now\u00A0<b>html_bold</b>{sd-inline-noformat} and stop!\n\n\u00A0\n\nnew text"));

    }

    @Test
    public void create_comment_in_text_mode_with_format_switch_to_visual_and_back_with_text_inserted_in_middle()
    {
        final SDIssuePage sdIssuePage = login(admin, SDIssuePage.class, requestFixture.get().getIssueKey());
        verifyDescriptionNotFormatted(sdIssuePage);

        CollapsedComments collapsedComment = product.getPageBinder().bind(CollapsedComments.class);
        final ExpandedComment expandedComment = collapsedComment.focusCommentButtons();

        if (!expandedComment.isTextModeTab())
        {
            expandedComment.switchToTextMode();
        }

        final String text = "Add some text {sd-inline-noformat}*bold*\n\n_here_ now <b>html_bold</b>{sd-inline-noformat} and stop!";

        expandedComment.typeComment(text);
        Assert.assertThat("Text mode has expected wiki", expandedComment.getEnabledCommentTextarea().getAttribute("value"), CoreMatchers.is(text));

        // Only two downs here, so RETURN splits the macro's second paragraph at its start. The
        // typed text has backslashes, a dollar sign and a literal macro tag.
        appendCommentTextVisualModel(expandedComment, Keys.ARROW_UP, Keys.ARROW_UP, Keys.ARROW_UP, Keys.ARROW_UP, Keys.ARROW_DOWN, Keys.ARROW_DOWN, Keys.RETURN, "C:\\$MFT\\{sd-inline-noformat} ");

        expandedComment.switchToTextMode();

        // The split closes the macro at the end of the first paragraph and reopens it for the
        // second. The typed C:\$MFT\{sd-inline-noformat} comes back as
        // C:\\\$MFT\\\{sd-inline-noformat}, escaped so the typed tag does not end the macro, and
        // "_here_ now" follows it in the same paragraph.
        Assert.assertThat("Text mode has expected wiki after switch back to text mode", expandedComment.getEnabledCommentTextarea().getAttribute("value"),
                CoreMatchers.is("Add some text {sd-inline-noformat}*bold*\n\n{sd-inline-noformat}\n\n{sd-inline-noformat}C:\\\\\\$MFT\\\\\\{sd-inline-noformat} _here_\u00A0now\u00A0<b>html_bold</b>{sd-inline-noformat} and stop!"));

    }
}

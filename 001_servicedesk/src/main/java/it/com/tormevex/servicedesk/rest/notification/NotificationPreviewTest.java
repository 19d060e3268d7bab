/*
 * Sends notification templates to the preview endpoint as a project admin and checks either the
 * rendered text or the 400 error it returns. Each test builds a NotificationPreviewRequest from a
 * template, a render format ("plain_text" or "html"), a locale tag, a set of context names and the
 * fixture project's key. getTemplatePreview returns an Either: Right holds the rendered preview,
 * and Left holds the raw client response, whose entity is read as an ErrorCollectionResponse. A
 * class rule restores a near-empty data set for the whole class. The expected issue text, names
 * and statuses are not created by these tests; they come from what the preview renders for the
 * project.
 */
package it.com.tormevex.servicedesk.rest.notification;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.notification.NotificationPreviewClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionError;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.notificaiton.NotificationPreviewRequest;
import com.atlassian.servicedesk.webtest.json.models.notificaiton.NotificationPreviewResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.mockito.internal.util.collections.Sets;

import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static io.atlassian.fugue.hamcrest.EitherMatchers.isLeft;
import static io.atlassian.fugue.hamcrest.EitherMatchers.isRight;
import static org.hamcrest.CoreMatchers.anything;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
@Category(CanAffectOtherTests.class)
public class NotificationPreviewTest extends BaseServiceDeskIntegrationTest {
    /**
     * Locale.US as a language tag, "en-US"; the locale test swaps in "12" instead to get an error.
     */
    private final static String US_LOCALE = Locale.US.toLanguageTag();

    /**
     * A class rule, so the restore runs once around the whole class rather than before each test.
     */
    @ClassRule
    public static RuleChain ruleChain = RuleChain.outerRule(
            new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    /**
     * Built from the environment data when the test instance is created; the user it acts as is
     * only set in setUp.
     */
    private NotificationPreviewClient notificationPreviewClient = new NotificationPreviewClient(environmentData());
    @Fixture
    private UserFixture projectAdmin = createUser().build();
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(projectAdmin)
            .withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    private String projectKey;

    @Before
    public void setUp() {
        notificationPreviewClient.as(projectAdmin.get().getUsername());

        // The key ties each preview request to the fixture project; the portal URL test looks up
        // the portal id by the same key.
        projectKey = testProject.get().getProjectKey();
    }

    @Test
    public void testRenderVariableOfAllContext() {
        // Five variables from different contexts, each mapping to one part of the expected string:
        // issue key "BB-8", the comment text, recipient name "Poe Dameron", resolution update
        // "Done" and request status "Waiting for support", joined by the template's spaces.
        String template = "${issue.key} ${comment} ${recipient.name} ${issue.request.resolution.update} ${request.status}";

        String expectedMessageContent = "BB-8 The droid works great on flat, uniform surfaces. The problem happens more often in the field. Can we modify the body design? Poe Dameron Done Waiting for support";

        // Names a context for each group of variables, plus an empty string. The next test shows
        // that a variable whose context is left out is not rendered.
        Set<String> notificationContext = Sets.newSet("issue", "comment", "", "resolutionchange", "statuschange");

        NotificationPreviewRequest notificationPreviewRequest =
                new NotificationPreviewRequest(template, "plain_text", US_LOCALE, notificationContext, projectKey);

        Either<ClientResponse, NotificationPreviewResponse> clientResponseStringEither =
                notificationPreviewClient.getTemplatePreview(notificationPreviewRequest);

        assertThat(clientResponseStringEither.isRight(), is(true));
        // containsString rather than equality, so extra text around the rendered variables does
        // not fail the check.
        assertThat(clientResponseStringEither.right().get().getRenderedPreview(), containsString(expectedMessageContent));
    }

    @Test
    public void testVariableIsNotInCorrectContextIsLeaveIntact() {
        String template = "${issue.key}";

        // Only "comment" is given, so ${issue.key} has no context to render from and is expected
        // to stay in the output as written.
        Set<String> notificationContext = Sets.newSet("comment");

        NotificationPreviewRequest notificationPreviewRequest =
                new NotificationPreviewRequest(template, "plain_text", US_LOCALE, notificationContext, projectKey);

        Either<ClientResponse, NotificationPreviewResponse> clientResponseStringEither =
                notificationPreviewClient.getTemplatePreview(notificationPreviewRequest);

        assertThat(clientResponseStringEither.isRight(), is(true));
        assertThat(clientResponseStringEither.right().get().getRenderedPreview(), containsString("${issue.key}"));
    }

    @Test
    public void testRenderVariableAsHtml() {
        String template = "${issue.description}${comment}";

        Set<String> notificationContext = Sets.newSet("issue", "comment");

        // Same call as the plain-text tests but with format "html". The checks only look for the
        // description and comment text, not for any markup around it.
        NotificationPreviewRequest notificationPreviewRequest =
                new NotificationPreviewRequest(template, "html", US_LOCALE, notificationContext, projectKey);

        Either<ClientResponse, NotificationPreviewResponse> clientResponseStringEither =
                notificationPreviewClient.getTemplatePreview(notificationPreviewRequest);

        // Checked before right().get(), so an error response fails as a clear assertion instead of
        // at get().
        assertThat(clientResponseStringEither, isRight(anything()));

        String renderedPreview = clientResponseStringEither.right().get().getRenderedPreview();
        assertThat(renderedPreview, containsString("The body's material is too smooth. The droid has trouble getting traction, especially when trying to roll up or over obstacles."));
        assertThat(renderedPreview, containsString("The droid works great on flat, uniform surfaces. The problem happens more often in the field. Can we modify the body design?"));
    }

    @Test
    public void testRenderCustomerPortalUrl() {
        String template = "${request.url}";

        Set<String> notificationContext = Sets.newSet("issue");

        NotificationPreviewRequest notificationPreviewRequest =
                new NotificationPreviewRequest(template, "plain_text", US_LOCALE, notificationContext, projectKey);

        Either<ClientResponse, NotificationPreviewResponse> clientResponseStringEither =
                notificationPreviewClient.getTemplatePreview(notificationPreviewRequest);

        // The portal id is read back by project key, so the expected URL fits whatever id the
        // fixture project got; an id of "3", for example, gives "/servicedesk/customer/portal/3".
        // Only this path is checked, not the host in front of it.
        String portalId = backdoor.portalDetailsClient().getPortalId(testProject.get().getProjectKey());

        assertThat(clientResponseStringEither, isRight(anything()));
        assertThat(clientResponseStringEither.right().get().getRenderedPreview(),
                containsString("/servicedesk/customer/portal/" + portalId));
    }

    @Test
    public void testInvalidFormatShouldGetBadRequestError() {
        String template = "${issue.key}";

        Set<String> notificationContext = Sets.newSet("issue");

        // "invalid" is not a render format the endpoint accepts, so the call is expected to return
        // Left.
        NotificationPreviewRequest notificationPreviewRequest =
                new NotificationPreviewRequest(template, "invalid", US_LOCALE, notificationContext, projectKey);

        Either<ClientResponse, NotificationPreviewResponse> clientResponseStringEither =
                notificationPreviewClient.getTemplatePreview(notificationPreviewRequest);

        assertThat(clientResponseStringEither, isLeft(anything()));

        // On Left, the client response body is parsed as an error collection. The reason code
        // arrives as the string "400", and the first error's message repeats the rejected value.
        ErrorCollectionResponse error = clientResponseStringEither.left().get()
                .getEntity(ErrorCollectionResponse.class);
        assertThat(error.getReasonCode(), equalTo("400"));
        assertThat(error.getErrors().get(0).getErrorMessage(), equalTo("Render format is incorrect: invalid"));
    }

    @Test
    public void testInvalidLocaleShouldGetBadRequestError() {
        String template = "${issue.key}";

        Set<String> notificationContext = Sets.newSet("issue");

        // Format "html" is valid here, so the only bad input is the locale tag "12", which the
        // expected error message echoes.
        NotificationPreviewRequest notificationPreviewRequest =
                new NotificationPreviewRequest(template, "html", "12", notificationContext, projectKey);

        Either<ClientResponse, NotificationPreviewResponse> clientResponseStringEither =
                notificationPreviewClient.getTemplatePreview(notificationPreviewRequest);

        assertThat(clientResponseStringEither, isLeft(anything()));

        ErrorCollectionResponse error = clientResponseStringEither.left().get()
                .getEntity(ErrorCollectionResponse.class);
        assertThat(error.getReasonCode(), equalTo("400"));
        assertThat(error.getErrors().get(0).getErrorMessage(), equalTo("Locale format is incorrect: 12"));
    }
}

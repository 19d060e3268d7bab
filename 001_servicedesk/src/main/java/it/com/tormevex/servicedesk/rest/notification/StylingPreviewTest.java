/*
 * Integration tests for the styling preview endpoint: each sends either an HTML or a plain-text
 * styling template and compares the whole rendered preview with an expected response. A class rule
 * restores an almost empty data set, and the class is marked as able to affect other tests.
 * Fixtures create a project admin and a service desk project. setUp points the shared client at
 * that user and caches the project key, which both tests put into their requests.
 */
package it.com.tormevex.servicedesk.rest.notification;

import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.notification.StylingPreviewClient;
import com.atlassian.servicedesk.webtest.json.models.notificaiton.NotificationPreviewResponse;
import com.atlassian.servicedesk.webtest.json.models.notificaiton.StylingPreviewRequest;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Locale;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
@Category(CanAffectOtherTests.class)
public class StylingPreviewTest extends BaseServiceDeskIntegrationTest {

    /**
     * Static, so the data restore runs once for the whole class rather than before each test.
     */
    @ClassRule
    public static RuleChain ruleChain = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    /**
     * Created when the field is initialised; setUp only chooses the user it acts as.
     */
    private StylingPreviewClient stylingPreviewClient = new StylingPreviewClient(environmentData());
    @Fixture
    private UserFixture projectAdmin = UserFixture.createUser().build();
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(projectAdmin)
            .withUser(projectAdmin, ADMIN, AGENT)
            .build();
    private String projectKey;

    @Before
    public void setUp() {
        // Runs before each test so the preview request is sent as the fixture's project admin.
        stylingPreviewClient.as(projectAdmin.get().getUsername());
        projectKey = testProject.get().getProjectKey();
    }

    @Test
    public void textRenderHtml() {
        // The HTML template wraps the placeholder variable in a div with a literal header text.
        String template = "<div>a header ${message.content}</div>";
        // The comparison below uses exact equality, so every newline, indent, the meta tags, the
        // base href of the test instance and the jsd-activity-item-content wrapper around the
        // placeholder paragraph must match character for character.
        NotificationPreviewResponse expectedResponse = new NotificationPreviewResponse(
                "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n" +
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                        "    <head>\n" +
                        "        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" +
                        "        <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                        "        <base href=\"http://localhost:2990/jira\">\n" +
                        "    </head>\n" +
                        "    <body>\n" +
                        "        <div>\n" +
                        "            a header \n" +
                        "            <div class=\"jsd-activity-item-content\">\n" +
                        "                <p>[The content of your notification rules appears here.]</p>\n" +
                        "            </div>\n" +
                        "        </div>\n" +
                        "    </body>\n" +
                        "</html>");
        // The HTML template goes in first, with the plain-text template and CSS left empty and the
        // flag set to true; the plain-text test swaps the template into second place and passes
        // false.
        StylingPreviewRequest notificationPreviewRequest = new StylingPreviewRequest(template, "", "", projectKey, true, Locale.US);

        Either<ClientResponse, NotificationPreviewResponse> clientResponseStringEither = stylingPreviewClient.getTemplatePreview(notificationPreviewRequest);

        // The whole Either is compared with Either.right(expected), so an error response on the
        // Left side fails this assertion too.
        assertThat(clientResponseStringEither, equalTo(Either.right(expectedResponse)));
    }

    @Test
    public void testRenderPlainText() {
        String template = "a header ${message.content}";
        // Plain-text output comes back wrapped in a pre element, with the placeholder substituted
        // for ${message.content}.
        NotificationPreviewResponse renderedTemplate = new NotificationPreviewResponse("<pre>a header [The content of your notification rules appears here.]</pre>");
        StylingPreviewRequest notificationPreviewRequest = new StylingPreviewRequest("", template, "", projectKey, false, Locale.US);

        Either<ClientResponse, NotificationPreviewResponse> clientResponseStringEither = stylingPreviewClient.getTemplatePreview(notificationPreviewRequest);

        // Exact match, as in the HTML test.
        assertThat(clientResponseStringEither, equalTo(Either.right(renderedTemplate)));
    }
}

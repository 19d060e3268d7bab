/*
 * Checks whether the canned-response search REST endpoint returns a rendered HTML copy of each
 * response's wiki text. Class-level fixtures create one project with an admin and an agent, plus
 * one enabled canned response whose text holds a wiki link. Each test runs a search as the admin
 * through the shared client, varying only one optional argument. Each test expects exactly one
 * hit, which assertCannedResponse compares field by field with the fixture.
 */
package it.com.tormevex.servicedesk.rest.cannedresponses;

import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseSearchResourceClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseSearchRestResponse;
import com.google.common.collect.Sets;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.google.common.collect.Iterables.getOnlyElement;
import static io.atlassian.fugue.Option.none;
import static io.atlassian.fugue.Option.some;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.junit.Assert.assertThat;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class CannedResponseSearchWikiRenderingTest extends BaseServiceDeskIntegrationTest {
    // Wraps the whole test class, not each test, in the feature-flag rule, given a set holding
    // only the CANNED_RESPONSES flag.
    @ClassRule
    public static TestRule classRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(),
            Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES()));

    @Fixture
    private static final UserFixture project1Admin = UserFixture.createUser().build();
    @Fixture
    private static final UserFixture project1Agent = UserFixture.createUser().build();

    @Fixture
    private static final SDProjectFixture project1 = SDProjectFixture.createProject(project1Admin)
            .withUser(project1Admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(project1Agent, UserRole.AGENT)
            .build();
    // Cached once in setUpClass from the built project fixture, so every test searches the same
    // project without resolving the fixture again.
    private static String project1Key;

    // The only canned response in project1, so each search below must return exactly one hit. Its
    // text mixes plain words with a wiki link, so the raw text and the rendered HTML differ and
    // can be told apart.
    @Fixture
    private static CannedResponseFixture cannedResponse =
            CannedResponseFixture.createCannedResponse(project1)
                    .withCreator(project1Agent)
                    .withTitle("simple")
                    .withText("simple canned response with a link to [example|http://example.com]")
                    .enabled()
                    .build();

    // Shared by all tests; because it is static, each test sets its own user before searching.
    private static CannedResponseSearchResourceClient searchResourceClient;

    @BeforeClass
    public static void setUpClass() throws Exception {
        project1Key = project1.get().getProjectKey();

        searchResourceClient = new CannedResponseSearchResourceClient(environmentData());
    }

    @Test
    public void searchCannedResponses__request_default_params_expects_html() throws Exception {
        // The user must be set before search is called, since the client is shared and the
        // caller's identity comes from asUser.
        searchResourceClient.asUser(project1Admin.get());

        // All nine optional arguments are none(), so the server's defaults apply. The assertion
        // below shows the default yields HTML, matching the explicit some(true) case.
        CannedResponseSearchRestResponse response =
                searchResourceClient.search(project1Key,
                        none(), none(), none(), none(), none(), none(),
                        none(), none(), none()
                );

        assertThat("There is only a single result", response.getCannedResponses(), hasSize(1));
        CannedResponseRestResponse result = getOnlyElement(response.getCannedResponses());
        // The expected HTML is the wiki link turned into an anchor with class external-link and
        // rel nofollow, all wrapped in a paragraph.
        assertCannedResponse(cannedResponse, result, some("<p>simple canned response with a link to <a href=\"http://example.com\" class=\"external-link\" rel=\"nofollow\">example</a></p>"));
    }

    @Test
    public void searchCannedResponses__request_sets_with_wiki_rendered_content_to_true_so_expects_html() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // Differs from the default test only in the eighth optional argument, set to some(true);
        // the same HTML is expected.
        CannedResponseSearchRestResponse response =
                searchResourceClient.search(project1Key,
                        none(), none(), none(), none(), none(), none(),
                        none(), some(true), none()
                );

        assertThat("There is only a single result", response.getCannedResponses(), hasSize(1));
        CannedResponseRestResponse result = getOnlyElement(response.getCannedResponses());
        assertCannedResponse(cannedResponse, result, some("<p>simple canned response with a link to <a href=\"http://example.com\" class=\"external-link\" rel=\"nofollow\">example</a></p>"));
    }

    @Test
    public void searchCannedResponses__request_sets_with_wiki_rendered_content_to_false_does_not_expect_html() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // The eighth optional argument is some(false), so the response is expected to carry no
        // HTML at all.
        CannedResponseSearchRestResponse response =
                searchResourceClient.search(project1Key,
                        none(), none(), none(), none(), none(), none(),
                        none(), some(false), none()
                );

        assertThat("There is only a single result", response.getCannedResponses(), hasSize(1));
        CannedResponseRestResponse result = getOnlyElement(response.getCannedResponses());
        // Passing none() makes the helper require that the html field is null rather than empty.
        assertCannedResponse(cannedResponse, result, none());
    }

    // Compares ID, title and raw text with the fixture in every case; only the HTML check depends
    // on expectedHtml. The content null check must come before content is read, so a missing
    // content fails with a clear message.
    private void assertCannedResponse(CannedResponseFixture cannedResponseFixture, CannedResponseRestResponse response, Option<String> expectedHtml) {
        CannedResponseRestResponse fixture = cannedResponseFixture.get();

        assertThat("Response is not null", response, notNullValue());

        assertThat("The ID matches our expected canned response", response.getId(), is(fixture.getId()));

        assertThat("The title matches our expected canned response title", response.getTitle(), is(fixture.getTitle()));

        CannedResponseRestResponse.CannedResponseTemplateContentRestResponse content = response.getContent();
        assertThat("Content is not null", content, notNullValue());

        assertThat("The text matches our expected canned response text", content.getText(), is(fixture.getContent().getText()));

        // fold picks the matcher: none() gives nullValue, some(html) gives is(html). So
        // some("<p>...</p>") needs an exact string match, while none() needs the field to be
        // absent.
        Matcher<String> htmlMatcher = expectedHtml.fold(() -> nullValue(String.class), CoreMatchers::is);
        assertThat("The html matches our expected canned response returned value", content.getHtml(), htmlMatcher);
    }
}

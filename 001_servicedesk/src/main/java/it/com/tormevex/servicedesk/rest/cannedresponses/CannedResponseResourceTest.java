/*
 * Exercises the canned-response template REST endpoints over HTTP as different users: create,
 * update, delete, fetch by id, search and usage tracking, within two separate service-desk
 * projects. Static fixtures describe the users, the two projects and one control response, while a
 * per-instance fixture supplies the response that update and delete tests change; setUp copies its
 * id into a field. Four static REST clients are built once in setUpClass and shared by all tests,
 * so each test first picks the acting user with asUser, then sends requests and checks status
 * codes, error reason keys and returned fields. Backdoor clients read stored state the public
 * endpoints hide, such as soft-deleted rows and usage records.
 */
package it.com.tormevex.servicedesk.rest.cannedresponses;

import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseCleanupResourceClient;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseSearchResourceClient;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseUsageResourceClient;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponsesTemplateResourceClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseCreateRequest;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseSearchRestResponse;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseUpdateRequest;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Iterables;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.backdoor.model.CannedResponseUsageResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static io.atlassian.fugue.Option.none;
import static io.atlassian.fugue.Option.some;
import static io.atlassian.fugue.hamcrest.EitherMatchers.isRight;
import static io.atlassian.fugue.hamcrest.OptionMatchers.isSome;
import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.samePropertyValuesAs;
import static org.hamcrest.beans.HasPropertyWithValue.hasProperty;
import static org.hamcrest.collection.IsIterableContainingInOrder.contains;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CannedResponseResourceTest extends BaseServiceDeskIntegrationTest {

    /**
     * Class rule wraps the whole class once; it is given the testkit and a one-element set holding
     * the canned-responses feature flag, so every test runs inside whatever that rule sets up for
     * that flag.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(),
            Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES()));

    /**
     * The global admin is added with admin and agent roles to both projects, so it passes the
     * project membership check anywhere; the cross-project update test relies on this to reach the
     * check on which project owns the canned response.
     */
    @Fixture
    private static final UserFixture globalAdmin = UserFixture.createUser().displayName("Global Admin").build();

    /**
     * project1Admin creates project1 and is the creator of both canned-response fixtures, so tests
     * expect its display name as creator and as last updater until someone else changes the
     * response.
     */
    @Fixture
    private static final UserFixture project1Admin = UserFixture.createUser().displayName("Project One Admin").build();
    @Fixture
    private static final UserFixture project1Agent = UserFixture.createUser().displayName("Project One Agent").build();
    @Fixture
    private static final UserFixture project1Customer = UserFixture.createUser().displayName("Project One Customer").build();

    /**
     * Each project has its own admin, agent and customer; a user from one project acting on the
     * other is expected to get a 404 missing-project error, not a permission error.
     */
    @Fixture
    private static final SDProjectFixture project1 = SDProjectFixture.createProject(project1Admin)
            .withUser(globalAdmin, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(project1Admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(project1Agent, UserRole.AGENT)
            .withUser(project1Customer, UserRole.CUSTOMER)
            .build();

    /**
     * Project two users mirror project one but belong only to project2, which makes them the
     * outsiders in the cross-project tests against project1.
     */
    @Fixture
    private static final UserFixture project2Admin = UserFixture.createUser().displayName("Project Two Admin").build();
    @Fixture
    private static final UserFixture project2Agent = UserFixture.createUser().displayName("Project Two Agent").build();
    @Fixture
    private static final UserFixture project2Customer = UserFixture.createUser().displayName("Project Two Customer").build();

    /**
     * Built like project1 but created by project2Admin; its key is read once in setUpClass.
     */
    @Fixture
    private static final SDProjectFixture project2 = SDProjectFixture.createProject(project2Admin)
            .withUser(globalAdmin, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(project2Admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(project2Agent, UserRole.AGENT)
            .withUser(project2Customer, UserRole.CUSTOMER)
            .build();

    /**
     * Plain body whose rendered form the tests expect to be validProcessedText.
     */
    private static final String validText = "valid body";
    /**
     * Markup with italic, bold and a labelled link; the markup tests expect the stored text to
     * keep this markup unchanged and only the HTML from a GET to equal validProcessedMarkupText.
     */
    private static final String validMarkupText = "_italic_ *bold* [link label|http://google.com]";
    /**
     * Exact HTML expected when validMarkupText is rendered, including the attributes added to the
     * link; any change in the renderer's output breaks both markup tests.
     */
    private static final String validProcessedMarkupText = "<p><em>italic</em> <b>bold</b> " +
            "<a href=\"http://google.com\" class=\"external-link\" rel=\"nofollow\">link label</a></p>";
    /**
     * Longer than the 255 characters the expected error message allows for a title, so creating
     * with it must fail with 412 and a single title field error.
     */
    private static final String longTitle = "this title is way too looooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooong";
    /**
     * A separate over-long title for the update path, expected to fail with the same status and
     * message.
     */
    private static final String longUpdatedTitle = "this title is way too wroooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooong";
    /**
     * Quote-and-comment SQL fragment used as a title or a text; the update tests send it and read
     * it back.
     */
    private static final String sqlInjectionCode = "' WHERE 1=1; --";
    /**
     * Holds the same characters as sqlInjectionCode, so the assertions require the stored title or
     * text to equal the input exactly.
     */
    private static final String sqlInjectionEscapedCode = "' WHERE 1=1; --";

    /**
     * Counter behind createTitle; it must stay declared above cannedResponseFixtureUnchanged,
     * because static initializers run in source order and that fixture calls createTitle during
     * class initialisation, so a lower position would leave this field null at that moment.
     */
    private static final AtomicInteger atomicInteger = new AtomicInteger(0);

    /**
     * Control response that no test updates or deletes; the SQL tests fetch it after changing
     * another response to check that its title and text are still the ones it was built with.
     */
    @Fixture
    private static CannedResponseFixture cannedResponseFixtureUnchanged = CannedResponseFixture.createCannedResponse(project1)
            .withText(validText)
            .withTitle(createTitle(false))
            .withCreator(project1Admin)
            .enabled()
            .build();

    /**
     * Keys of the two projects, filled once in setUpClass and passed as the project argument of
     * every client call.
     */
    private static String project1Key;
    private static String project2Key;

    /**
     * Id of this instance's cannedResponseFixture, set in setUp before each test; update tests
     * send it both inside the request body and as the path id.
     */
    private long existingCannedResponseId;

    /**
     * Clients shared by all tests; asUser changes which user later calls run as, and because these
     * instances are static, a test that skipped asUser would run as whichever user the previous
     * test left set.
     */
    private static CannedResponsesTemplateResourceClient templatesResourceClient;
    private static CannedResponseSearchResourceClient searchResourceClient;
    private static CannedResponseUsageResourceClient usageResourceClient;
    private static CannedResponseCleanupResourceClient cleanupResourceClient;

    /**
     * Expected render of validText; the create and update responses carry no HTML, only a later
     * GET does.
     */
    private final String validProcessedText = "<p>valid body</p>";

    /**
     * Instance field, so its initializer and createTitle run again each time the class is
     * instantiated, giving a fresh title; update tests overwrite this response and the soft-delete
     * duplicate test deletes it.
     */
    @Fixture
    private CannedResponseFixture cannedResponseFixture = CannedResponseFixture.createCannedResponse(project1)
            .withText(validText)
            .withTitle(createTitle(false))
            .withCreator(project1Admin)
            .enabled()
            .build();

    /**
     * Runs once before any test; the project keys and clients set here are what every test method
     * uses.
     */
    @BeforeClass
    public static void setUpClass() throws Exception {
        // Calling get() here requires the project fixtures to exist already when this method runs.
        project1Key = project1.get().getProjectKey();
        project2Key = project2.get().getProjectKey();

        // All four clients are built from the same environmentData(), so they address the same
        // running instance.
        templatesResourceClient = new CannedResponsesTemplateResourceClient(environmentData());
        searchResourceClient = new CannedResponseSearchResourceClient(environmentData());
        usageResourceClient = new CannedResponseUsageResourceClient(environmentData());
        cleanupResourceClient = new CannedResponseCleanupResourceClient(environmentData());
    }
    /**
     * Runs before each test: copies the fixture id and sets the user of the backdoor client.
     */
    @Before
    public void setUp() throws Exception {
        // Read per test so each update or delete test targets its own instance's fixture rather
        // than a response left by another test.
        existingCannedResponseId = cannedResponseFixture.get().getId();

        // Backdoor checks made later in tests, such as isSoftDeleted and getLastEditedUserKey, go
        // through this client after it is switched to the global admin here.
        backdoor.cannedResponseBackdoorClient().asUser(globalAdmin.get());
    }

    @Test
    public void createCannedResponse__for_valid_request_returns_entity_created() throws Exception {
        String title = createTitle(false);
        CannedResponseCreateRequest request = new CannedResponseCreateRequest(title, validText);

        // project1Admin is a member of project1, so the request passes the membership check and
        // reaches validation.
        templatesResourceClient.asUser(project1Admin.get());
        CannedResponseRestResponse createResponse = templatesResourceClient.createTemplate(project1Key, request);
        // Fetches again by the returned id, both to show the row was stored and to get the
        // rendered HTML that the create response leaves null.
        CannedResponseRestResponse getResponse = templatesResourceClient.getTemplateById(project1Key, createResponse.getId());
        assertThat("The returned canned response has does not include any rendered HTML",
                createResponse.getContent().getHtml(), nullValue());
        assertThat("The canned response retrieved from database, does include rendered HTML",
                getResponse.getContent().getHtml(), is(validProcessedText));
        assertThat("Title is the same as requested", createResponse.getTitle(), is(title));
        assertThat("Text is the same as requested", createResponse.getContent().getText(), is(validText));
        assertThat("Returned entity could be found in a database",
                createResponse.getId(), is(getResponse.getId()));
        assertThat("Requested title is the same as in the database",
                createResponse.getTitle(), is(getResponse.getTitle()));
    }

    @Test
    public void createCannedResponse__validation_error_long_title() throws Exception {
        // The body is markup, but only the title length is wrong, so the helper expects exactly
        // one error, on the title.
        CannedResponseCreateRequest request = new CannedResponseCreateRequest(longTitle, validMarkupText);

        templatesResourceClient.asUser(project1Admin.get());
        // The helper checks the status given as its last argument; 412 marks a field validation
        // failure here, as opposed to 400 for a missing field.
        ErrorCollectionResponse errorCollectionResponse =
                templatesResourceClient.createTemplateExpectingError(project1Key, request, Status.PRECONDITION_FAILED.getStatusCode());
        assertTitleValidationError(errorCollectionResponse, "The name of your response is too long.\nIt can only be a " +
                "maximum of 255 characters. Shorten the name and try saving again");
    }

    @Test
    public void createCannedResponse__markup_is_transformed_into_corresponding_html() throws Exception {
        // Title with asterisks, for example "*title* 7"; the test expects titles never to be
        // rendered as markup, on create or on GET.
        String markupTitle = createTitle(true);
        CannedResponseCreateRequest request = new CannedResponseCreateRequest(markupTitle, validMarkupText);
        templatesResourceClient.asUser(project1Admin.get());
        CannedResponseRestResponse createResponse = templatesResourceClient.createTemplate(project1Key, request);

        assertThat("Title was not processed by markup processor",
                createResponse.getTitle(), is(markupTitle));
        assertThat("Text was not processed by markup processor",
                createResponse.getContent().getText(), is(validMarkupText));
        assertThat("HTML is not processed by markup processor on create response",
                createResponse.getContent().getHtml(), nullValue());

        // Only this GET renders the text, so the HTML check that expects markup output sits here
        // and not on the create response.
        CannedResponseRestResponse templateById = templatesResourceClient.getTemplateById(project1Key, createResponse.getId());
        assertThat("Title is not processed by markup processor",
                templateById.getTitle(), is(markupTitle));
        assertThat("Text is not processed by markup processor",
                templateById.getContent().getText(), is(validMarkupText));
        assertThat("HTML is processed by markup processor when returned from GET",
                templateById.getContent().getHtml(), is(validProcessedMarkupText));
    }

    @Test
    public void createCannedResponse__does_not_create_template_without_title() throws Exception {
        // A null title makes the body malformed; the server is expected to answer 400 with the
        // generic unexpected-error reason key rather than a title field error.
        CannedResponseCreateRequest request = new CannedResponseCreateRequest(null, validText);

        templatesResourceClient.asUser(project1Admin.get());
        ErrorCollectionResponse errorCollectionResponse =
                templatesResourceClient.createTemplateExpectingError(project1Key, request, Status.BAD_REQUEST.getStatusCode());
        assertThat("There is 1 error", errorCollectionResponse.getErrors(), hasSize(1));
        assertThat("Error reason corresponds malformed create request",
                errorCollectionResponse.getReasonKey(), is("sd.cannedresponses.unexpected.error"));
    }

    @Test
    public void createCannedResponse__does_not_create_template_without_text() throws Exception {
        // Same as the null title case, but with the text missing.
        CannedResponseCreateRequest request = new CannedResponseCreateRequest(createTitle(false), null);

        templatesResourceClient.asUser(project1Admin.get());
        ErrorCollectionResponse errorCollectionResponse =
                templatesResourceClient.createTemplateExpectingError(project1Key, request, Status.BAD_REQUEST.getStatusCode());
        assertThat("There is 1 error", errorCollectionResponse.getErrors(), hasSize(1));
        assertThat("Error reason corresponds malformed create request",
                errorCollectionResponse.getReasonKey(), is("sd.cannedresponses.unexpected.error"));
    }

    @Test
    public void createCannedResponse__admin_can_create_template_in_an_owned_project() throws Exception {
        CannedResponseCreateRequest request = new CannedResponseCreateRequest(createTitle(false), validText);

        // project2Admin creates inside project2, the project it administers.
        templatesResourceClient.asUser(project2Admin.get());
        CannedResponseRestResponse createdResponse = templatesResourceClient.createTemplate(project2Key, request);
        assertThat("Canned response was created", createdResponse.getId(), is(not(nullValue())));
    }

    @Test
    public void createCannedResponse__agent_can_create_template_in_an_owned_project() throws Exception {
        CannedResponseCreateRequest request = new CannedResponseCreateRequest(createTitle(false), validText);

        // The agent role alone is expected to be enough to create a response.
        templatesResourceClient.asUser(project2Agent.get());
        CannedResponseRestResponse createdResponse = templatesResourceClient.createTemplate(project2Key, request);
        assertThat("Canned response was created", createdResponse.getId(), is(not(nullValue())));
    }

    @Test
    public void createCannedResponse__customer_can_not_create_template_in_an_owned_project() throws Exception {
        CannedResponseCreateRequest request = new CannedResponseCreateRequest(createTitle(false), validText);

        templatesResourceClient.asUser(project2Customer.get());
        // The raw ClientResponse variant is used because a customer gets no error body: the server
        // answers with a 302 redirect.
        ClientResponse clientResponse = templatesResourceClient.createTemplateExpectingErrorClientResponse(project2Key, request);

        assertThat("Customer should receive a redirect response of 302", clientResponse.getStatus(), is(302));
        // getOrDefault with an empty list keeps a missing location header from throwing;
        // Iterables.first then yields none, and the isSome assertion fails with a readable message
        // instead.
        Option<String> location = Iterables.first(clientResponse.getHeaders().getOrDefault("location", Collections.emptyList()));
        assertThat("Customer should be redirected to the customer portal", location, isSome(endsWith("/servicedesk/customer/portals")));
    }

    @Test
    public void createCannedResponse__admin_can_not_create_template_in_a_non_owned_project() throws Exception {
        CannedResponseCreateRequest request = new CannedResponseCreateRequest(createTitle(false), validText);

        // project2Admin aims at project1Key, a project it does not belong to; the expected result
        // is 404 with the missing-project reason and message.
        templatesResourceClient.asUser(project2Admin.get());
        ErrorCollectionResponse errorCollectionResponse = templatesResourceClient.createTemplateExpectingError(project1Key, request,
                Status.NOT_FOUND.getStatusCode());
        assertThat("There is 1 error", errorCollectionResponse.getErrors(), hasSize(1));
        assertThat("Error states project was not found",
                errorCollectionResponse.getErrors().get(0).getErrorMessage(), is("Project was not found"));
        assertThat("Error reason corresponds the missing project response",
                errorCollectionResponse.getReasonKey(), is("sd.admin.servicedesk.error.missingproject"));
    }

    @Test
    public void createCannedResponse__agent_can_not_create_template_in_a_non_owned_project() throws Exception {
        // Fixed title and text are enough here, since the expected outcome depends only on
        // project2Agent lacking access to project1.
        CannedResponseCreateRequest request = new CannedResponseCreateRequest("title", "text");

        templatesResourceClient.asUser(project2Agent.get());
        ErrorCollectionResponse errorCollectionResponse = templatesResourceClient.createTemplateExpectingError(project1Key, request,
                Status.NOT_FOUND.getStatusCode());
        assertThat("There is 1 error", errorCollectionResponse.getErrors(), hasSize(1));
        assertThat("Error states project was not found",
                errorCollectionResponse.getErrors().get(0).getErrorMessage(), is("Project was not found"));
        assertThat("Error reason corresponds the missing project response",
                errorCollectionResponse.getReasonKey(), is("sd.admin.servicedesk.error.missingproject"));
    }

    @Test
    public void createCannedResponse__error_duplicated_title() throws Exception {
        // Reuses the title of this instance's fixture, which already exists in project1, so the
        // create must fail with 412 and the duplicate-name message.
        CannedResponseCreateRequest request = new CannedResponseCreateRequest(cannedResponseFixture.get().getTitle(), validMarkupText);

        templatesResourceClient.asUser(project1Agent.get());

        ErrorCollectionResponse errorCollectionResponse =
                templatesResourceClient.createTemplateExpectingError(project1Key, request, Status.PRECONDITION_FAILED.getStatusCode());
        assertTitleValidationError(errorCollectionResponse,
                "This name is already used in this Service Desk. Change the name and try saving again.");

        // The same request object sent to project2 succeeds, so title uniqueness is expected to
        // apply per project, not across projects.
        templatesResourceClient.asUser(project2Agent.get());
        assertThat("Able to use a duplicated title in different service desk",
                templatesResourceClient.createTemplate(project2Key, request).getTitle(),
                is(cannedResponseFixture.get().getTitle()));
    }

    @Test
    public void createCannedResponse__not_error_duplicated_title_when_soft_deleted() throws Exception {
        templatesResourceClient.asUser(project1Admin.get());
        // Third argument false requests a soft delete; success is a Right holding Unit.
        assertThat("Soft deleted canned response",
                templatesResourceClient.deleteTemplate(project1Key, cannedResponseFixture.get().getId(), false),
                isRight(is(Unit.Unit())));

        // Title of the response just soft-deleted; creating it again in the same project must
        // succeed, so soft-deleted rows are expected not to count toward title uniqueness.
        CannedResponseCreateRequest request = new CannedResponseCreateRequest(cannedResponseFixture.get().getTitle(), validMarkupText);
        templatesResourceClient.asUser(project1Agent.get());
        CannedResponseRestResponse createdResponse = templatesResourceClient.createTemplate(project1Key, request);
        assertThat("Canned response was created", createdResponse.getId(), is(notNullValue()));
        assertThat("Canned response was created with expected title",
                createdResponse.getTitle(), is(cannedResponseFixture.get().getTitle()));
    }

    @Test
    public void updateCannedResponse__for_valid_request_returns_entity_updated() throws Exception {
        String newTitle = createTitle(false);
        // The same id goes in the body and, below, as the path argument; both point at this
        // instance's fixture.
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, newTitle, validText, true);

        templatesResourceClient.asUser(project1Admin.get());
        CannedResponseRestResponse updateResponse = templatesResourceClient.updateTemplate(
                project1Key, request, existingCannedResponseId);

        // GET after the update confirms the new values were stored and supplies the rendered HTML
        // that the update response leaves null.
        CannedResponseRestResponse getResponse = templatesResourceClient.getTemplateById(project1Key, existingCannedResponseId);

        assertThat("The returned canned response has does not include any rendered HTML",
                updateResponse.getContent().getHtml(), nullValue());

        assertThat("The canned response retrieved from database, does include rendered HTML",
                getResponse.getContent().getHtml(), is(validProcessedText));

        assertThat("Title is updated", updateResponse.getTitle(), is(newTitle));
        assertThat("Text is updated", updateResponse.getContent().getText(), is(validText));
        assertThat("The ID was not changed", updateResponse.getId(), is(existingCannedResponseId));
        assertThat("The returned canned response could be found in the database",
                updateResponse.getId(), is(getResponse.getId()));
        assertThat("The returned canned response has the same title as in database",
                updateResponse.getTitle(), is(getResponse.getTitle()));
        assertThat("The returned canned response has the same text as in database",
                updateResponse.getContent().getText(), is(getResponse.getContent().getText()));
    }

    @Test
    public void updateCannedResponse__markup_is_transformed_into_corresponding_html() throws Exception {
        String markupTitle = createTitle(true);
        // Markup title and text behave on update as on create: both are stored as sent, and only
        // the text is rendered, and only on GET.
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, markupTitle, validMarkupText, true);

        templatesResourceClient.asUser(project1Admin.get());
        CannedResponseRestResponse updateResponse = templatesResourceClient.updateTemplate(project1Key, request, existingCannedResponseId);

        assertThat("Title is not processed by markup processor",
                updateResponse.getTitle(), is(markupTitle));
        assertThat("Text is not processed by markup processor",
                updateResponse.getContent().getText(), is(validMarkupText));
        assertThat("HTML is not processed by markup processor on update response",
                updateResponse.getContent().getHtml(), nullValue());

        CannedResponseRestResponse templateById = templatesResourceClient.getTemplateById(project1Key, updateResponse.getId());
        assertThat("Title is not processed by markup processor",
                templateById.getTitle(), is(markupTitle));
        assertThat("Text is not processed by markup processor",
                templateById.getContent().getText(), is(validMarkupText));
        assertThat("HTML is processed by markup processor when returned from GET",
                templateById.getContent().getHtml(), is(validProcessedMarkupText));
    }

    @Test
    public void updateCannedResponse__validation_error_long_title() throws Exception {
        // Expected to fail with 412 and the same too-long message as the create path.
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, longUpdatedTitle,
                validMarkupText, true);

        templatesResourceClient.asUser(project1Admin.get());
        ErrorCollectionResponse errorCollectionResponse =
                templatesResourceClient.updateTemplateExpectingError(project1Key, request, existingCannedResponseId,
                        Status.PRECONDITION_FAILED.getStatusCode());
        assertTitleValidationError(errorCollectionResponse, "The name of your response is too long.\nIt can only be a maximum " +
                "of 255 characters. Shorten the name and try saving again");
    }

    @Test
    public void updateCannedResponse__does_not_update_template_without_title() throws Exception {
        // A null title on update is expected to give 400 with the generic reason key, as on
        // create.
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, null, validText, true);

        templatesResourceClient.asUser(project1Admin.get());
        ErrorCollectionResponse errorCollectionResponse =
                templatesResourceClient.updateTemplateExpectingError(project1Key, request, existingCannedResponseId,
                        Status.BAD_REQUEST.getStatusCode());
        assertThat("There is 1 error", errorCollectionResponse.getErrors(), hasSize(1));
        assertThat("Error reason corresponds the malformed update request",
                errorCollectionResponse.getReasonKey(), is("sd.cannedresponses.unexpected.error"));
    }

    @Test
    public void updateCannedResponse__does_not_update_template_without_text() throws Exception {
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, createTitle(false),
                null, true);

        templatesResourceClient.asUser(project1Admin.get());
        ErrorCollectionResponse errorCollectionResponse = templatesResourceClient.updateTemplateExpectingError(project1Key, request,
                existingCannedResponseId, Status.BAD_REQUEST.getStatusCode());
        assertThat("There is 1 error", errorCollectionResponse.getErrors(), hasSize(1));
        assertThat("Error reason corresponds to the malformed update request",
                errorCollectionResponse.getReasonKey(), is("sd.cannedresponses.unexpected.error"));
    }

    @Test
    public void updateCannedResponse__does_not_update_template_without_enabled_flag() throws Exception {
        // Update requests carry an enabled flag that create requests lack; leaving it null is
        // expected to give 400, like a missing title or text.
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, createTitle(false),
                validText, null);

        templatesResourceClient.asUser(project1Admin.get());
        ErrorCollectionResponse errorCollectionResponse = templatesResourceClient.updateTemplateExpectingError(project1Key, request,
                existingCannedResponseId, Status.BAD_REQUEST.getStatusCode());
        assertThat("There is 1 error", errorCollectionResponse.getErrors(), hasSize(1));
        assertThat("Error reason corresponds to the malformed update request",
                errorCollectionResponse.getReasonKey(), is("sd.cannedresponses.unexpected.error"));
    }

    @Test
    public void updateCannedResponse__admin_can_update_template_in_an_owned_project() throws Exception {
        // Markup title on update; only the returned title is checked, and it must come back
        // unrendered.
        String title = createTitle(true);
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, title, validText, true);

        templatesResourceClient.asUser(project1Admin.get());
        CannedResponseRestResponse response = templatesResourceClient.updateTemplate(project1Key, request, existingCannedResponseId);
        assertThat("Title is updated", response.getTitle(), is(title));
    }

    @Test
    public void updateCannedResponse__agent_can_update_template_in_an_owned_project() throws Exception {
        String title = createTitle(false);
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, title, validText, true);

        templatesResourceClient.asUser(project1Agent.get());
        CannedResponseRestResponse response = templatesResourceClient.updateTemplate(project1Key, request, existingCannedResponseId);
        assertThat("Title is updated", response.getTitle(), is(title));
    }

    @Test
    public void updateCannedResponse__customer_can_not_update_template_in_an_owned_project() throws Exception {
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, createTitle(false), validText, true);

        templatesResourceClient.asUser(project1Customer.get());
        // A customer updating gets the same 302 redirect to the customer portal as on create.
        ClientResponse clientResponse = templatesResourceClient.updateTemplateExpectingErrorClientResponse(project1Key, request,
                existingCannedResponseId);

        assertThat("Customer should receive a redirect response of 302", clientResponse.getStatus(), is(302));
        Option<String> location = Iterables.first(clientResponse.getHeaders().getOrDefault("location", Collections.emptyList()));
        assertThat("Customer should be redirected to the customer portal", location, isSome(endsWith("/servicedesk/customer/portals")));
    }

    @Test
    public void updateCannedResponse__can_not_update_template_without_an_id() throws Exception {
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, createTitle(false), validText, true);

        templatesResourceClient.asUser(project1Agent.get());
        // An empty string in place of the id leaves the path with no id; 405 means the server
        // allows no such method at that path.
        ClientResponse clientResponse = templatesResourceClient.updateTemplateExpectingErrorClientResponse(project1Key, request, "");
        assertThat("Customer should receive a redirect response of 405", clientResponse.getStatus(), is(405));
    }

    @Test
    public void updateCannedResponse__admin_can_not_update_template_in_a_non_owned_project() throws Exception {
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, createTitle(false),
                validText, true);

        // project2Admin updates a project1 response through project1Key and is expected to get 404
        // with the missing-project reason.
        templatesResourceClient.asUser(project2Admin.get());
        ErrorCollectionResponse errorCollectionResponse =
                templatesResourceClient.updateTemplateExpectingError(project1Key, request, existingCannedResponseId,
                        Status.NOT_FOUND.getStatusCode());

        assertThat("There is exactly 1 error", errorCollectionResponse.getErrors(), hasSize(1));
        assertThat("Error message corresponds to 404 error",
                errorCollectionResponse.getErrors().get(0).getErrorMessage(),
                is("Project was not found"));
        assertThat("Error reason states projecet is not found",
                errorCollectionResponse.getReasonKey(), is("sd.admin.servicedesk.error.missingproject"));
    }

    @Test
    public void createCannedResponse__can_not_update_template_in_a_different_project() throws Exception {
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, createTitle(false),
                validText, true);

        // The global admin belongs to both projects, so addressing project2 passes the project
        // check; the response belongs to project1, so the expected result is 400 with a reason key
        // for a response used outside its project, not 404.
        templatesResourceClient.asUser(globalAdmin.get());
        ErrorCollectionResponse errorCollectionResponse =
                templatesResourceClient.updateTemplateExpectingError(project2Key, request, existingCannedResponseId,
                        Status.BAD_REQUEST.getStatusCode());
        assertThat("There is 1 error", errorCollectionResponse.getErrors(), hasSize(1));
        assertThat("Error reason corresponds the missing project response",
                errorCollectionResponse.getReasonKey(), is("sd.cannedresponses.use.not.project"));
    }

    @Test
    public void updateCannedResponse__agent_can_not_update_template_in_a_non_owned_project() throws Exception {
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, createTitle(false), validText, true);
        templatesResourceClient.asUser(project2Agent.get());
        ErrorCollectionResponse errorCollectionResponse = templatesResourceClient.updateTemplateExpectingError(project1Key, request,
                existingCannedResponseId, Status.NOT_FOUND.getStatusCode());
        assertThat("There is 1 error", errorCollectionResponse.getErrors(), hasSize(1));
        assertThat("Error states project was not found", errorCollectionResponse.getErrors().get(0).getErrorMessage(), is("Project was not found"));
        assertThat("Error reason corresponds the missing project message",
                errorCollectionResponse.getReasonKey(), is("sd.admin.servicedesk.error.missingproject"));
    }

    @Test
    public void updateCannedResponse__can_not_update_inexisting_canned_response() throws Exception {
        // -1 is used as an id no response has, so the project check passes and the lookup fails,
        // giving 404 with the not-found reason and message.
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(-1L, createTitle(false), validText, true);

        templatesResourceClient.asUser(project1Admin.get());
        ErrorCollectionResponse errorCollectionResponse = templatesResourceClient.updateTemplateExpectingError(project1Key,
                request, -1L, Status.NOT_FOUND.getStatusCode());
        assertThat("There is exactly 1 error", errorCollectionResponse.getErrors(), hasSize(1));
        assertThat("Error states canned response was not found",
                errorCollectionResponse.getErrors().get(0).getErrorMessage(), is("The canned response you're trying to access no longer exists."));
        assertThat("Error reason corresponds the 404 canned responses message",
                errorCollectionResponse.getReasonKey(), is("sd.cannedresponses.not.found"));
    }

    @Test
    public void updateCannedResponse__does_not_update_author_when_nothing_changed() throws Exception {
        // The agent reads the fixture, which project1Admin created and so also last updated.
        templatesResourceClient.asUser(project1Agent.get());
        CannedResponseRestResponse templateById = templatesResourceClient.getTemplateById(project1Key, existingCannedResponseId);
        assertThat("Created author is admin", templateById.getCreatedUser(), is(project1Admin.get().getDisplayName()));
        assertThat("Last update author is admin",  templateById.getLastUpdatedUser(), is(project1Admin.get().getDisplayName()));

        // Every field is copied from the stored values, so the update changes nothing; the server
        // is expected to keep project1Admin as last updater even though the agent sent the
        // request.
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(templateById.getId(), templateById.getTitle(), templateById.getContent().getText(), templateById.isEnabled());

        CannedResponseRestResponse updateResponse = templatesResourceClient.updateTemplate(project1Key, request, templateById.getId());
        assertThat("Last update author is not changed as nothing different", updateResponse.getLastUpdatedUser(), is(project1Admin.get().getDisplayName()));
        assertThat("Created author not changed and still admin", updateResponse.getCreatedUser(), is(project1Admin.get().getDisplayName()));
    }

    @Test
    public void updateCannedResponse__updates_author_when_changed() throws Exception {
        templatesResourceClient.asUser(project1Agent.get());
        CannedResponseRestResponse templateById = templatesResourceClient.getTemplateById(project1Key, existingCannedResponseId);
        assertThat("Created author is admin", templateById.getCreatedUser(), is(project1Admin.get().getDisplayName()));
        assertThat("Last update author is admin",  templateById.getLastUpdatedUser(), is(project1Admin.get().getDisplayName()));

        // New title and text with " (changed)" appended make this update differ, so the agent must
        // become last updater while the creator stays project1Admin.
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, createTitle(false), validText + " (changed)", true);
        CannedResponseRestResponse updateResponse = templatesResourceClient.updateTemplate(project1Key, request, existingCannedResponseId);
        assertThat("Last update author is changed to agent", updateResponse.getLastUpdatedUser(), is(project1Agent.get().getDisplayName()));
        assertThat("Created author not changed and still admin", updateResponse.getCreatedUser(), is(project1Admin.get().getDisplayName()));
    }

    @Test
    public void updateCannedResponse__updates_last_update_date() throws Exception {
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, createTitle(false), validText, true);

        templatesResourceClient.asUser(project1Agent.get());
        // Timestamp read before the update; the assertion only requires the new one to differ, not
        // to be later.
        CannedResponseRestResponse beforeUpdate = templatesResourceClient.getTemplateById(project1Key, existingCannedResponseId);

        CannedResponseRestResponse updateResponse = templatesResourceClient.updateTemplate(project1Key, request, existingCannedResponseId);
        assertThat("Last update timestamp is changed", updateResponse.getLastUpdatedDate(), is(not(beforeUpdate.getLastUpdatedDate())));
    }

    @Test
    public void updateCannedResponse__updates_enabled_flag() throws Exception {
        // Last argument false disables the response; the returned isEnabled must reflect it.
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, createTitle(false), validText, false);

        templatesResourceClient.asUser(project1Agent.get());
        CannedResponseRestResponse updateResponse = templatesResourceClient.updateTemplate(project1Key, request, existingCannedResponseId);
        assertThat("Enabled flag is changed", updateResponse.isEnabled(), is(false));
    }

    @Test
    public void updateCannedResponse__escapes_sql_injection_in_title() throws Exception {
        // The fragment replaces this instance's title; the update must succeed and return the
        // title exactly as sent.
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, sqlInjectionCode, validText, false);

        templatesResourceClient.asUser(project1Agent.get());
        CannedResponseRestResponse updateResponse = templatesResourceClient.updateTemplate(project1Key, request, existingCannedResponseId);
        // Control fixture fetched after the update, to show the change reached only the targeted
        // row.
        CannedResponseRestResponse preExistingCannedResponse = templatesResourceClient.getTemplateById(project1Key,
                cannedResponseFixtureUnchanged.get().getId());

        assertThat("SQL injection is escaped for the selected canned response title",
                updateResponse.getTitle(), is(sqlInjectionEscapedCode));
        assertThat("SQL injection does not affect other canned responses",
                preExistingCannedResponse.getTitle(), is(cannedResponseFixtureUnchanged.get().getTitle()));
    }

    @Test
    public void updateCannedResponse__escapes_sql_injection_in_text() throws Exception {
        // Same check as the title case, with the fragment placed in the text.
        CannedResponseUpdateRequest request = new CannedResponseUpdateRequest(existingCannedResponseId, createTitle(false), sqlInjectionCode, false);

        templatesResourceClient.asUser(project1Agent.get());
        CannedResponseRestResponse updateResponse = templatesResourceClient.updateTemplate(project1Key, request, existingCannedResponseId);
        CannedResponseRestResponse preExistingCannedResponse = templatesResourceClient.getTemplateById(project1Key,
                cannedResponseFixtureUnchanged.get().getId());

        assertThat("SQL injection is escaped for the selected canned response text",
                updateResponse.getContent().getText(), is(sqlInjectionEscapedCode));
        assertThat("SQL injection does not affect other canned responses",
                preExistingCannedResponse.getContent().getText(), is(cannedResponseFixtureUnchanged.get().getContent().getText()));
    }

    @Test
    public void deleteCannedResponse__can_not_delete_non_existent_canned_response() throws Exception {
        templatesResourceClient.asUser(project1Admin.get());
        // Deleting an id no response has is expected to give 404 with exactly one error and the
        // not-found reason.
        ErrorCollectionResponse response = templatesResourceClient.deleteTemplateExpectingError(project1Key, -1L, false, Status.NOT_FOUND.getStatusCode());

        assertThat("Response contains 1 error", response.getErrors().size(), is(1));
        assertThat("Error says canned response not found", response.getReasonKey(), is("sd.cannedresponses.not.found"));
    }

    @Test
    public void deleteCannedResponse__can_not_delete_canned_response_in_non_owned_project() throws Exception {
        templatesResourceClient.asUser(project2Admin.get());

        // A random 14-letter lowercase title cannot clash with the numbered titles from
        // createTitle; the same string serves as title and text.
        String removedTitle = RandomStringUtils.randomAlphabetic(14).toLowerCase();
        // Created as project2Admin in project2, so the response exists but sits in a project
        // project1Admin does not belong to.
        CannedResponseRestResponse toBeRemovedCannedResponse = templatesResourceClient.createTemplate(project2Key, new CannedResponseCreateRequest(removedTitle, removedTitle));
        long removedCannedResponseId = toBeRemovedCannedResponse.getId();

        templatesResourceClient.asUser(project1Admin.get());
        // project1Admin targets project2Key; the expected reason is missing project, not canned
        // response not found, so the project check decides the outcome.
        ErrorCollectionResponse response = templatesResourceClient.deleteTemplateExpectingError(project2Key, removedCannedResponseId, false, Status.NOT_FOUND.getStatusCode());

        assertThat("Response contains 1 error", response.getErrors().size(), is(1));
        assertThat("Error says canned response not found", response.getReasonKey(), is("sd.admin.servicedesk.error.missingproject"));
    }

    @Test
    public void deleteCannedResponse__admin_can_delete_canned_response() throws Exception {
        templatesResourceClient.asUser(project1Admin.get());

        String removedTitle = RandomStringUtils.randomAlphabetic(12).toLowerCase();
        CannedResponseRestResponse toBeRemovedCannedResponse = templatesResourceClient.createTemplate(project1Key, new CannedResponseCreateRequest(removedTitle, removedTitle));
        long removedCannedResponseId = toBeRemovedCannedResponse.getId();

        // Right means the delete succeeded; there is no body to read.
        Either<ClientResponse, Unit> response = templatesResourceClient.deleteTemplate(project1Key, removedCannedResponseId, false);
        assertThat("Response is empty", response.isRight(), is(true));
    }

    @Test
    public void deleteCannedResponse__agent_can_delete_canned_response() throws Exception {
        // Created by the admin and deleted below by the agent, so the agent's delete right does
        // not depend on having created the response.
        templatesResourceClient.asUser(project1Admin.get());

        String removedTitle = RandomStringUtils.randomAlphabetic(14).toLowerCase();
        CannedResponseRestResponse toBeRemovedCannedResponse = templatesResourceClient.createTemplate(project1Key, new CannedResponseCreateRequest(removedTitle, removedTitle));
        long removedCannedResponseId = toBeRemovedCannedResponse.getId();

        templatesResourceClient.asUser(project1Agent.get());
        Either<ClientResponse,Unit> response = templatesResourceClient.deleteTemplate(project1Key, removedCannedResponseId, false);
        assertThat("Response is empty", response.isRight(), is(true));
    }

    @Test
    public void deleteCannedResponse__customer_can_not_delete_canned_response() throws Exception {
        templatesResourceClient.asUser(project1Admin.get());

        String removedTitle = RandomStringUtils.randomAlphabetic(17).toLowerCase();
        CannedResponseRestResponse toBeRemovedCannedResponse = templatesResourceClient.createTemplate(project1Key, new CannedResponseCreateRequest(removedTitle, removedTitle));
        long removedCannedResponseId = toBeRemovedCannedResponse.getId();

        // The customer's delete comes back as a Left holding the raw response; left().get() throws
        // if the delete had succeeded, which fails the test.
        templatesResourceClient.asUser(project1Customer.get());
        Either<ClientResponse,Unit> response = templatesResourceClient.deleteTemplate(project1Key, removedCannedResponseId, false);
        Option<String> location = Iterables.first(response.left().get().getHeaders().getOrDefault("location", Collections.emptyList()));
        assertThat("Customer should be redirected to the customer portal", location, isSome(endsWith("/servicedesk/customer/portals")));
    }

    @Test
    public void deleteCannedResponse__soft_delete_is_not_searchable() throws Exception {
        templatesResourceClient.asUser(project1Admin.get());

        String removedTitle = RandomStringUtils.randomAlphabetic(12).toLowerCase();
        CannedResponseRestResponse toBeRemovedCannedResponse = templatesResourceClient.createTemplate(project1Key, new CannedResponseCreateRequest(removedTitle, removedTitle));
        long removedCannedResponseId = toBeRemovedCannedResponse.getId();

        // Checked before deleting, so the true result checked later can only come from the delete
        // below.
        assertThat("Deleted canned response is not marked as soft deleted", backdoor.cannedResponseBackdoorClient().isSoftDeleted(removedCannedResponseId), is(false));
        templatesResourceClient.deleteTemplate(project1Key, removedCannedResponseId, false);

        // search non disabled entities
        searchResourceClient.asUser(project1Admin.get());
        // The two searches differ only in the fifth argument, false here and true below; the
        // random title goes in the fourth, so only this response could match it.
        CannedResponseSearchRestResponse response1 = searchResourceClient.search(project1Key, none(), none(), some(removedTitle), some(false), none(), none(), none(), none(), none());
        // Matches by id alone, so whatever other fields a search might return for the deleted
        // response do not matter.
        Matcher<CannedResponseRestResponse> removedCannedResponseMatcher = hasProperty("id", is(removedCannedResponseId));
        assertThat("Deleted canned response is not present",
                response1.getCannedResponses(), not(hasItem(removedCannedResponseMatcher)));

        // search enabled + disabled entities
        CannedResponseSearchRestResponse response2 =
                searchResourceClient.search(project1Key, none(), none(), some(removedTitle), some(true), none(), none(), none(), none(), none());
        // Even with the fifth argument true, the soft-deleted response must not appear in results.
        assertThat("Deleted canned response is present when include disabled",
                response2.getCannedResponses(), not(hasItem(removedCannedResponseMatcher)));

        // The row still exists, only flagged, which is what separates this soft delete from the
        // hard delete tests.
        assertThat("Deleted canned response is marked as soft deleted, and still in database",
                backdoor.cannedResponseBackdoorClient().isSoftDeleted(removedCannedResponseId), is(true));

        // Fetching by id after a soft delete must behave as for a missing response: 404 with one
        // error and the not-found reason.
        ErrorCollectionResponse errorResponse = templatesResourceClient.getTemplateByIdExpectingError(project1Key, removedCannedResponseId, Status.NOT_FOUND.getStatusCode());
        assertThat("There is an error", errorResponse.getErrors().size(), is(1));
        assertThat("Error states canned response is not found", errorResponse.getReasonKey(), is("sd.cannedresponses.not.found"));
    }

    @Test
    public void deleteCannedResponse__soft_delete_does_not_remove_usages_information() throws Exception {
        templatesResourceClient.asUser(project1Agent.get());

        String removedTitle = RandomStringUtils.randomAlphabetic(10).toLowerCase();
        CannedResponseRestResponse toBeRemovedCannedResponse = templatesResourceClient.createTemplate(project1Key, new CannedResponseCreateRequest(removedTitle, removedTitle));
        // Started right after creating, to time the gap until the delete further down.
        Stopwatch stopwatch = Stopwatch.createStarted();
        long removedCannedResponseId = toBeRemovedCannedResponse.getId();

        // The agent is both creator and last updater before deletion, which makes the later change
        // of last editor to the admin observable.
        assertThat("agent created the canned response that we want to remove", toBeRemovedCannedResponse.getLastUpdatedUser(), is(project1Agent.get().getDisplayName()));

        cleanupResourceClient.asUser(globalAdmin.get());
        // Audit data and usages are cleared as the global admin before tracking, so the counts in
        // the matchers below come only from this test's track calls.
        cleanupResourceClient.deleteAllAuditDataAndUsages(0);

        usageResourceClient.asUser(project1Admin.get());
        // Three track calls, which is why the matcher below expects a totalUsageCount of 3.
        for (int i=0; i < 3; i++) {
            usageResourceClient.track(project1Key, removedCannedResponseId);
        }

        // waits until at least 500 milliseconds have passed since creation before deleting
        templatesResourceClient.asUser(project1Admin.get());
        // Sleeps in 10 ms steps until 500 ms have passed since creation; for example, if creating
        // and tracking took 120 ms, the loop runs about 38 times. The gap keeps the delete's
        // last-edited time apart from the create's lastUpdatedDate, which the final greaterThan
        // check compares.
        while (stopwatch.elapsed(TimeUnit.MILLISECONDS) < 500)
        {
            Thread.sleep(10);
        }
        stopwatch.stop();

        // Runs as project1Admin because the client was switched above; the backdoor check at the
        // end expects the admin's user key as last editor.
        templatesResourceClient.deleteTemplate(project1Key, removedCannedResponseId, false);

        // search non disabled entities
        searchResourceClient.asUser(project1Admin.get());
        CannedResponseSearchRestResponse response1 = searchResourceClient.search(project1Key, none(), none(), some(removedTitle), some(false), none(), none(), none(), none(), none());
        // Matches id, title, content and a usage count of 3; the assertion holds only if no result
        // matches all four.
        Matcher<CannedResponseRestResponse> removedCannedResponseMatcher = allOf(
                hasProperty("id", is(removedCannedResponseId)),
                hasProperty("title", is(toBeRemovedCannedResponse.getTitle())),
                hasProperty("content", samePropertyValuesAs(toBeRemovedCannedResponse.getContent())),
                hasProperty("totalUsageCount", is(3L)));
        assertThat("Deleted canned response is not present",
                response1.getCannedResponses(), not(hasItem(removedCannedResponseMatcher)));

        // track another usage of the deleted canned response
        usageResourceClient.asUser(project1Admin.get());
        // Tracks a usage after the delete; the search below must not contain the response with its
        // count raised to 4.
        usageResourceClient.track(project1Key, removedCannedResponseId);

        // search enabled + disabled entities
        CannedResponseSearchRestResponse response2 =
                searchResourceClient.search(project1Key, none(), none(), some(removedTitle), some(true), none(), none(), none(), none(), none());
        Matcher<CannedResponseRestResponse> removedCannedResponseWithTrackedUsage = allOf(
                hasProperty("id", is(removedCannedResponseId)),
                hasProperty("title", is(toBeRemovedCannedResponse.getTitle())),
                hasProperty("content", samePropertyValuesAs(toBeRemovedCannedResponse.getContent())),
                hasProperty("totalUsageCount", is(4L)));
        assertThat("Deleted canned response usage should not be tracked",
                response2.getCannedResponses(), not(hasItem(removedCannedResponseWithTrackedUsage)));

        assertThat("Deleted canned response is marked as soft deleted, and still in database",
                backdoor.cannedResponseBackdoorClient().isSoftDeleted(removedCannedResponseId), is(true));

        // The soft delete is expected to record the admin who deleted as last editor, replacing
        // the agent who created it.
        assertThat("Soft Delete will update the user key for last edited, and be the admin (not agent)", backdoor.cannedResponseBackdoorClient().getLastEditedUserKey(removedCannedResponseId), isSome(is(project1Admin.get().getUserKey())));
        // Compared with the lastUpdatedDate from the create response; the wait above keeps the two
        // timestamps apart.
        assertThat("Soft Delete will update the time for last edited", backdoor.cannedResponseBackdoorClient().getLastEditedDate(removedCannedResponseId), isSome(greaterThan(toBeRemovedCannedResponse.getLastUpdatedDate())));
    }

    @Test
    public void deleteCannedResponse__hard_delete_updates_lucene_index() throws Exception {
        templatesResourceClient.asUser(project1Admin.get());

        String removedTitle = RandomStringUtils.randomAlphabetic(19).toLowerCase();
        CannedResponseRestResponse toBeRemovedCannedResponse = templatesResourceClient.createTemplate(project1Key, new CannedResponseCreateRequest(removedTitle, removedTitle));
        long removedCannedResponseId = toBeRemovedCannedResponse.getId();
        // Third argument true requests a hard delete, which the isHardDeleted check at the end of
        // the test confirms.
        templatesResourceClient.deleteTemplate(project1Key, removedCannedResponseId, true);

        // search non disabled entities
        searchResourceClient.asUser(project1Admin.get());
        CannedResponseSearchRestResponse response1 = searchResourceClient.search(project1Key, none(), none(), some(removedTitle), some(false), none(), none(), none(), none(), none());
        // Matches on id and the random title; neither search, with or without disabled responses,
        // may return it.
        Matcher<CannedResponseRestResponse> removedCannedResponseMatcher = allOf(
                hasProperty("id", is(removedCannedResponseId)),
                hasProperty("title", is(removedTitle)));
        assertThat("Deleted canned response is not present", response1.getCannedResponses(), not(hasItem(removedCannedResponseMatcher)));

        // search enabled + disabled entities
        CannedResponseSearchRestResponse response2 = searchResourceClient.search(project1Key, none(), none(), some(removedTitle), some(true), none(), none(), none(), none(), none());
        assertThat("Deleted canned response is not present", response2.getCannedResponses(), not(hasItem(removedCannedResponseMatcher)));

        // Unlike the soft delete test, the row itself must be gone afterwards.
        assertThat("Deleted canned response is not in database anymore", backdoor.cannedResponseBackdoorClient().isHardDeleted(removedCannedResponseId), is(true));
    }

    @Test
    public void deleteCannedResponse__hard_delete_deletes_database_entity() throws Exception {
        templatesResourceClient.asUser(project1Admin.get());

        String removedTitle = RandomStringUtils.randomAlphabetic(19).toLowerCase();
        CannedResponseRestResponse toBeRemovedCannedResponse = templatesResourceClient.createTemplate(project1Key, new CannedResponseCreateRequest(removedTitle, removedTitle));
        long removedCannedResponseId = toBeRemovedCannedResponse.getId();
        // Hard delete, after which fetching by id must fail with 404 and the backdoor must report
        // the row gone.
        templatesResourceClient.deleteTemplate(project1Key, removedCannedResponseId, true);

        searchResourceClient.asUser(project1Admin.get());
        ErrorCollectionResponse response1 = templatesResourceClient.getTemplateByIdExpectingError(project1Key, removedCannedResponseId, Status.NOT_FOUND.getStatusCode());
        assertThat("There is an error", response1.getErrors().size(), is(1));
        assertThat("Error states canned response is not found", response1.getReasonKey(), is("sd.cannedresponses.not.found"));

        assertThat("Deleted canned response is not in database anymore", backdoor.cannedResponseBackdoorClient().isHardDeleted(removedCannedResponseId), is(true));
    }

    @Test
    public void deleteCannedResponse__hard_delete_deletes_usages_database_entities() throws Exception {
        templatesResourceClient.asUser(project1Admin.get());

        String removedTitle = RandomStringUtils.randomAlphabetic(19).toLowerCase();
        CannedResponseRestResponse toBeRemovedCannedResponse = templatesResourceClient.createTemplate(project1Key, new CannedResponseCreateRequest(removedTitle, removedTitle));
        long removedCannedResponseId = toBeRemovedCannedResponse.getId();

        usageResourceClient.asUser(project1Admin.get());
        for (int i=0; i < 3; i++) {
            usageResourceClient.track(project1Key, removedCannedResponseId);
        }

        // The usages backdoor client is separate from the one set in setUp, so it gets its own
        // user here before getUsages is called.
        backdoor.cannedResponseUsagesClient().asUser(project1Admin.get());

        // Right holding one usage record per track call, so three are expected.
        Either<ClientResponse,List<CannedResponseUsageResponse.CannedResponseUsage>> usagesResponse1 = backdoor.cannedResponseUsagesClient().getUsages(removedCannedResponseId);
        assertThat("Usages are present in the database", usagesResponse1, isRight(hasSize(3)));

        templatesResourceClient.deleteTemplate(project1Key, removedCannedResponseId, true);

        Either<ClientResponse,List<CannedResponseUsageResponse.CannedResponseUsage>> usagesResponse2 = backdoor.cannedResponseUsagesClient().getUsages(removedCannedResponseId);
        // After the hard delete the usages lookup is a Left; its raw response body is read as
        // ErrorCollectionResponse to check the response is reported as not found.
        assertThat("Error is thrown", usagesResponse2.isLeft(), is(true));
        ErrorCollectionResponse errorCollectionResponse = usagesResponse2.left().get().getEntity(ErrorCollectionResponse.class);
        assertThat("Error states canned response was not found", errorCollectionResponse.getReasonKey(), is("sd.cannedresponses.not.found"));

        assertThat("Deleted canned response is not in database anymore", backdoor.cannedResponseBackdoorClient().isHardDeleted(removedCannedResponseId), is(true));
    }

    @Test
    public void getCannedResponse__includes_total_usage_count() throws Exception {
        CannedResponseCreateRequest req = new CannedResponseCreateRequest(createTitle(false), validText);

        templatesResourceClient.asUser(project1Admin.get());
        CannedResponseRestResponse response = templatesResourceClient.createTemplate(project1Key, req);

        // Built from the create response before any GET; html is expected non-null because the GET
        // renders the content while the create response holds none, and the usage count must match
        // the create response's.
        Matcher<CannedResponseRestResponse> responseMatcher = allOf(
                hasProperty("id", is(response.getId())),
                hasProperty("title", is(response.getTitle())),
                hasProperty("content", buildContentNullableHtmlMatcher(response.getContent().getText(), true)),
                hasProperty("totalUsageCount", is(response.getTotalUsageCount())));

        // A new response starts with no usages, so the count on the create response is 0.
        assertThat("Newly created canned response has no usages", response.getTotalUsageCount(), is(0L));
        CannedResponseRestResponse templateById = templatesResourceClient.getTemplateById(project1Key, response.getId());
        assertThat("Retrieve the newly created canned response and matches exactly", templateById, is(responseMatcher));

        cleanupResourceClient.asUser(globalAdmin.get());
        // Clears usages before tracking, so the count checked below is exactly the five track
        // calls.
        cleanupResourceClient.deleteAllAuditDataAndUsages(0);

        // Tracking is done as the agent, not the creator.
        usageResourceClient.asUser(project1Agent.get());
        for (int i = 0; i < 5; i++) {
            usageResourceClient.track(project1Key, response.getId());
        }
        CannedResponseRestResponse templateByIdWithCount = templatesResourceClient.getTemplateById(project1Key, response.getId());
        assertThat("Newly created canned response includes correct usage count", templateByIdWithCount.getTotalUsageCount(), is(5L));
    }

    /**
     * Builds a matcher for a content object: its text must equal the given text, and its html must
     * be non-null when htmlExpected is true or null when it is false. hasProperty reads the
     * properties by getter, so the matcher checks any bean with text and html getters.
     */
    private static Matcher<String> buildContentNullableHtmlMatcher(final String text, final boolean htmlExpected) {
        final Matcher<String> htmlMatcher;
        if(htmlExpected) {
            htmlMatcher = Matchers.notNullValue(String.class);
        } else {
            htmlMatcher = Matchers.nullValue(String.class);
        }
        return allOf(
                hasProperty("text", is(text)),
                hasProperty("html", htmlMatcher)
        );
    }

    /**
     * Checks a validation failure: the reason key must be the failed-validation key, and the error
     * list must hold exactly one entry whose field is some("title") and whose message equals the
     * expected one; contains fails on both missing and extra errors.
     */
    private static void assertTitleValidationError(
            final ErrorCollectionResponse errorCollectionResponse, final String expectedErrorMessage) {
        assertThat("Validation errors are the reason why failed",
                errorCollectionResponse.getReasonKey(), is("sd.cannedresponse.failed.validation"));
        assertThat("Expect a single field error for 'title', but received" + errorCollectionResponse.getErrors(),
                errorCollectionResponse.getErrors(),
                contains(allOf(
                        hasProperty("field", isSome(is("title"))),
                        hasProperty("errorMessage", is(expectedErrorMessage)))));
    }

    /**
     * Returns a title unique within the running JVM by appending the next counter value; with the
     * counter at 6, createTitle(false) gives "valid title 7" and a following createTitle(true)
     * gives "*title* 8". The markup variant lets tests check that titles are not rendered.
     */
    private static String createTitle(final boolean markup) {
        if(markup){
            return "*title* " + atomicInteger.incrementAndGet();
        } else {
            return "valid title " + atomicInteger.incrementAndGet();
        }
    }
}

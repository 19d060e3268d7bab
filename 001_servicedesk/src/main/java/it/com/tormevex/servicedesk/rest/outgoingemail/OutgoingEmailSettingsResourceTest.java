/*
 * Integration tests for the project outgoing email settings REST resource: they read the defaults,
 * update the subject alone or every template per locale, and check that a plain agent gets 403. A
 * fixture admin, a fixture agent and a service desk project are set up for the tests, and two
 * static clients are shared by every test. Each test first calls loginAsUser so that both clients
 * send that user's credentials. Requests go through updateSubjectRequest or
 * updateProjectTemplateRequest, and the results are read back through assertSuccessResponse or
 * assertIsForbiddenResponse. Every translated value is written as "<language tag>: <value>", so
 * assertTranslationValues can tell each locale's entry apart.
 */
package it.com.tormevex.servicedesk.rest.outgoingemail;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.client.language.ManageLanguageClient;
import it.com.tormevex.servicedesk.client.outgoingemail.OutgoingEmailSettingsClient;
import it.com.tormevex.servicedesk.client.outgoingemail.request.UpdateProjectTemplateRequest;
import it.com.tormevex.servicedesk.client.outgoingemail.response.OutgoingEmailSettingsResponse;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_STYLING;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class OutgoingEmailSettingsResourceTest extends BaseServiceDeskIntegrationTest {

    /**
     * The rule is given the cut-over feature key and wraps the whole class, so every test runs
     * under it.
     */
    @ClassRule
    public static TestRule testRule = new ServiceDeskFeatureFlagRule(backdoor, Lists.newArrayList(CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER().featureKey()));

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private UserFixture agent = UserFixture.createUser().build();

    /**
     * The admin holds both the ADMIN and AGENT roles on the project, and the agent holds only
     * AGENT, which is what the forbidden test depends on.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, ADMIN, AGENT)
            .withUser(agent, AGENT)
            .build();

    /**
     * These clients are static and shared across tests, so the credentials from the last
     * loginAsUser call stay in place until the next one.
     */
    private static OutgoingEmailSettingsClient outgoingEmailSettingsClient;
    private static ManageLanguageClient manageLanguageClient;

    @BeforeClass
    public static void setup() {
        outgoingEmailSettingsClient = new OutgoingEmailSettingsClient(environmentData());
        manageLanguageClient = new ManageLanguageClient(environmentData());
    }

    @Test
    public void testGetSettings__defaults_set_as_expected_for_project_without_stored_setting() {
        loginAsUser(admin);

        // The project id is read inside each test from the fixture, because fixtures are not
        // static and the id is not known when setup runs.
        long projectId = testProject.get().getProjectId();
        OutgoingEmailSettingsResponse settings = assertSuccessResponse(outgoingEmailSettingsClient.getSettings(projectId));

        // Settings maps are keyed by language tag strings such as "en-US", not by Locale, so each
        // lookup converts the Locale first.
        assertThat(settings.getEmailSubject().get(Locale.US.toLanguageTag()), is("${issue.key} ${issue.summary}"));
        assertThat(settings.getCss().get(Locale.US.toLanguageTag()), containsString("body {"));
        assertThat(settings.getHtmlTemplate().get(Locale.US.toLanguageTag()), containsString("jsd-help-center-footer"));
        assertThat(settings.getPlainTextTemplate().get(Locale.US.toLanguageTag()), containsString("${helpcenter.name}, powered by Jira Service Desk, sent you this message."));
        assertThat(settings.getDefaultEmailSubject(), is("${issue.key} ${issue.summary}"));
    }

    @Test
    public void testSetEmailSubject__project_admin_can_update_settings__styling_feature_DISABLED() {
        loginAsUser(admin);

        long projectId = testProject.get().getProjectId();

        // The map is keyed by Locale here, and updateSubjectRequest turns the keys into language
        // tags before sending.
        final Map<Locale, String> customSubject = ImmutableMap.of(Locale.US, "email subject ${issue.key}");
        final OutgoingEmailSettingsResponse settings = assertSuccessResponse(outgoingEmailSettingsClient.updateSettings(projectId, updateSubjectRequest(customSubject)));

        assertThat(settings.getEmailSubject().get(Locale.US.toLanguageTag()), is("email subject ${issue.key}"));

        // A second update to the same project checks that a stored subject is overwritten, not
        // only set the first time.
        final Map<Locale, String> customSubject1 = ImmutableMap.of(Locale.US, "updated email subject ${issue.key}");
        final OutgoingEmailSettingsResponse settings1 = assertSuccessResponse(outgoingEmailSettingsClient.updateSettings(projectId, updateSubjectRequest(customSubject1)));
        assertThat(settings1.getEmailSubject().get(Locale.US.toLanguageTag()), is("updated email subject ${issue.key}"));
    }

    @Test
    public void testSetEmailSubject__project_admin_can_update_settings__styling_feature_ENABLED() {
        FeatureFlag stylingFeatureFlag = CUSTOM_EMAIL_NOTIFICATIONS_STYLING();

        // The styling flag is switched on for the whole site, so the finally block resets it even
        // when an assertion fails and keeps it from leaking into other tests.
        try {
            backdoor.darkFeatures().enableForSite(stylingFeatureFlag);
            testUpdateAllSettings();
        } finally {
            backdoor.darkFeatures().resetForSite(stylingFeatureFlag);
        }
    }

    private void testUpdateAllSettings() {
        loginAsUser(admin);

        long projectId = testProject.get().getProjectId();
        // The project gets en-US and de-DE as its languages before the update, and the request
        // below then carries translations for both of them.
        manageLanguageClient.updateProjectLanguages(projectId, Locale.US.toLanguageTag(), Locale.US, Locale.GERMANY);

        // Each value is prefixed with its locale's tag by buildTranslationsMap, so the subject
        // here is sent as "en-US: email subject ${issue.key}" and "de-DE: email subject
        // ${issue.key}".
        final UpdateProjectTemplateRequest insertRequest = updateProjectTemplateRequest(
                ImmutableList.of(Locale.US, Locale.GERMANY),
                "email subject ${issue.key}",
                "updated <html> ${message.content}",
                "body {}",
                "updated plain text ${message.content}"
        );

        final OutgoingEmailSettingsResponse settings = assertSuccessResponse(outgoingEmailSettingsClient.updateSettings(projectId, insertRequest));
        // The arguments come in the order subject, html, plain text, css, which differs from the
        // request builder's order of subject, html, css, plain text.
        assertTranslationValues(
                ImmutableList.of(Locale.US, Locale.GERMANY),
                settings,
                "email subject ${issue.key}",
                "updated <html> ${message.content}",
                "updated plain text ${message.content}",
                "body {}"
        );

        // Between the two requests only the subject and the css change, while html and plain text
        // keep their first values.
        final UpdateProjectTemplateRequest updateRequest = updateProjectTemplateRequest(
                ImmutableList.of(Locale.US, Locale.GERMANY),
                "updated email subject ${issue.key}",
                "updated <html> ${message.content}",
                "updated body {}",
                "updated plain text ${message.content}"
        );

        final OutgoingEmailSettingsResponse settings1 = assertSuccessResponse(outgoingEmailSettingsClient.updateSettings(projectId, updateRequest));
        assertTranslationValues(
                ImmutableList.of(Locale.US, Locale.GERMANY),
                settings1,
                "updated email subject ${issue.key}",
                "updated <html> ${message.content}",
                "updated plain text ${message.content}",
                "updated body {}"
        );
    }

    @Test
    public void testResource__denies_non_project_admin() {
        // The agent has no ADMIN role on the project, so both the read and the write below must be
        // refused.
        loginAsUser(agent);

        long projectId = testProject.get().getProjectId();
        final Map<Locale, String> customSubject = ImmutableMap.<Locale, String>builder().put(Locale.US, "test email subject ${issue.key}").build();

        assertIsForbiddenResponse(outgoingEmailSettingsClient.getSettings(projectId));
        assertIsForbiddenResponse(outgoingEmailSettingsClient.updateSettings(projectId, updateSubjectRequest(customSubject)));
    }

    private void loginAsUser(UserFixture userFixture) {
        final UserResponse userResponse = userFixture.get();
        // Both clients have to be switched, because testUpdateAllSettings uses the language client
        // as well as the settings client.
        outgoingEmailSettingsClient.as(userResponse.getUsername(), Option.some(userResponse.getPassword()));
        manageLanguageClient.as(userResponse.getUsername(), Option.some(userResponse.getPassword()));
    }

    private void assertIsForbiddenResponse(Either<ClientResponse, OutgoingEmailSettingsResponse> response) {
        // A Left result holds the raw ClientResponse of a failed call, and its status must be
        // exactly 403.
        assertTrue("Expected error forbidden response", response.isLeft());
        ClientResponse clientResponse = response.left().get();
        assertThat(clientResponse.getStatus(), is(403));
    }

    private <T> T assertSuccessResponse(Either<ClientResponse, T> response) {
        // The assertion runs before right().get(), so an error response fails with a readable
        // message and not with an exception from get.
        assertTrue("Expected successful response", response.isRight());
        return response.right().get();
    }

    private UpdateProjectTemplateRequest updateSubjectRequest(Map<Locale, String> subject) {
        // Convert map of just subject translations
        Map<String, String> serializedSubject = subject.entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey().toLanguageTag(), Map.Entry::getValue));

        // Only the subject map is sent; html, css and plain text are passed as null, in the
        // constructor order subject, html, css, plain text.
        return new UpdateProjectTemplateRequest(serializedSubject, null, null, null);
    }

    private UpdateProjectTemplateRequest updateProjectTemplateRequest(final List<Locale> locales, final String subject, final String html, final String css, final String plainText) {
        // Convert to maps of translations
        Map<String, String> subjectMap = buildTranslationsMap(locales, subject);
        Map<String, String> htmlMap = buildTranslationsMap(locales, html);
        Map<String, String> plainTextMap = buildTranslationsMap(locales, plainText);
        Map<String, String> cssMap = buildTranslationsMap(locales, css);

        return new UpdateProjectTemplateRequest(subjectMap, htmlMap, cssMap, plainTextMap);
    }

    private Map<String, String> buildTranslationsMap(final List<Locale> locales, final String value) {
        // Collectors.toMap throws IllegalStateException if the list holds the same locale twice.
        // An empty list gives an empty map.
        return locales.stream().collect(Collectors.toMap(
                Locale::toLanguageTag,
                locale -> locale.toLanguageTag() + ": " + value
        ));
    }

    private void assertTranslationValues(final List<Locale> locales, final OutgoingEmailSettingsResponse settings,
                                         final String expectedSubject, final String expectedHtml,
                                         final String expectedPlainText, final String expectedCss) {
        // Check every locale in the settings object
        locales.forEach(locale -> {
            assertExpectedTranslationForLocale(settings.getEmailSubject(), locale, expectedSubject);
            assertExpectedTranslationForLocale(settings.getHtmlTemplate(), locale, expectedHtml);
            assertExpectedTranslationForLocale(settings.getPlainTextTemplate(), locale, expectedPlainText);
            assertExpectedTranslationForLocale(settings.getCss(), locale, expectedCss);
        });
    }

    // Checks that the given translationsMap has an entry for the given locale with a "translated" expectedRawValue
    private void assertExpectedTranslationForLocale(final Map<String, String> translations, final Locale locale, final String expectedRawValue) {
        // Expect all of the translation values to be of the form languageTag: originalValue, by our made-up scheme
        final String expectedTranslatedValue = locale.toLanguageTag() + ": " + expectedRawValue;
        // If the response has no entry for this locale, get returns null and the match fails.
        assertThat(translations.get(locale.toLanguageTag()), is(expectedTranslatedValue));
    }
}

/*
 * Stores a lingo (a category, a logical id, a project id and a list of per-language translations)
 * through a backdoor client and reads it back to check what was kept. Each test first sets the
 * fixture project's languages to US English and German. It then builds the request with
 * createRequest, stores it, and retrieves it by project id and logical id. Expected translations
 * are built with createTranslationResponse so they carry the same content, language tag and
 * language code as the stored ones.
 */
package it.com.tormevex.servicedesk.rest.lingo;

import com.atlassian.servicedesk.internal.api.visiblefortesting.request.LingoRequest;
import com.atlassian.servicedesk.internal.api.visiblefortesting.request.LingoTranslationRequest;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.LingoResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.LingoTranslationResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.client.language.ManageLanguageClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static java.util.Collections.emptyList;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class LingoIntegrationTest extends BaseServiceDeskIntegrationTest {
    @Fixture
    private UserFixture admin = createUser().build();
    @Fixture
    private SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @Before
    public void setup() {
        // Runs before each test, so every backdoor lingo call in both tests is made as the project
        // admin.
        backdoor.lingoBackdoorClient().as(admin.get().getUsername());
    }

    @Test
    public void test_store_and_retrieve_of_lingos_with_translations() {
        long projectId = project.get().getProjectId();

        setUpTestProjectLanguages(projectId);

        // Appending the project id ties the key to this project; project 10500, for example, gives
        // "some.logical.id.10500". Retrieval uses the same pair of project id and logical id.
        String logicalId = "some.logical.id." + projectId;

        // Three translations are stored but only two are expected back. The project allows only US
        // English and German, and the third is tagged from Locale.UK, which is neither.
        List<LingoTranslationRequest> translationRequests = Lists.newArrayList(
                createTranslationRequest(Locale.GERMANY, "Das ist eine Uebersetzung"),
                createTranslationRequest(Locale.US, "That's a translation"),
                createTranslationRequest(Locale.UK, "That's a translation. But it will be filtered out, because JIRA has an invalid language tag en-UK instead of en-GB")
        );

        LingoRequest request = createRequest(translationRequests, logicalId, projectId);
        backdoor.lingoBackdoorClient().storeLingo(request);

        LingoResponse lingo = backdoor.lingoBackdoorClient().retrieveLingo(projectId, logicalId);

        assertThat(lingo.getCategory(), is("category"));
        assertThat(lingo.getProjectId(), is(projectId));

        // containsInAnyOrder needs exactly these two entries, so the check fails if the UK
        // translation comes back, while the stored order does not matter.
        assertThat(lingo.getTranslations(), containsInAnyOrder(
                createTranslationResponse(Locale.GERMANY, "Das ist eine Uebersetzung"),
                createTranslationResponse(Locale.US, "That's a translation")
        ));
    }

    @Test
    public void test_store_and_retrieve_of_lingos_without_translations() {
        long projectId = project.get().getProjectId();

        setUpTestProjectLanguages(projectId);

        String logicalId = "some.logical.id." + projectId;

        // An empty list rather than null; the isEmpty() check below also needs the returned list
        // to be non-null.
        LingoRequest request = createRequest(emptyList(), logicalId, projectId);
        backdoor.lingoBackdoorClient().storeLingo(request);

        LingoResponse lingo = backdoor.lingoBackdoorClient().retrieveLingo(projectId, logicalId);

        assertThat(lingo.getCategory(), is("category"));
        assertThat(lingo.getProjectId(), is(projectId));

        assertThat(lingo.getTranslations().isEmpty(), is(true));
    }

    /**
     * Sets the fixed category "category" that both tests assert, plus the logical id and project
     * id that are used again for retrieval and the given translations, which may be empty.
     */
    private LingoRequest createRequest(List<LingoTranslationRequest> translationRequestList, String logicalId, long projectId) {
        LingoRequest request = new LingoRequest();
        request.setCategory("category");
        request.setLogicalId(logicalId);

        request.setSystemI18n(null);
        request.setProjectId(projectId);

        request.setTranslations(translationRequestList);

        return request;
    }

    private LingoTranslationRequest createTranslationRequest(Locale locale, String content) {

        LingoTranslationRequest request = new LingoTranslationRequest();
        request.setContent(content);
        // The tag is in hyphenated form: Locale.GERMANY gives "de-DE" and Locale.US gives "en-US".
        request.setLanguageTag(locale.toLanguageTag());

        return request;
    }

    private LingoTranslationResponse createTranslationResponse(Locale locale, String content) {

        LingoTranslationResponse response = new LingoTranslationResponse();
        response.setContent(content);
        response.setLocale(locale.toLanguageTag());
        // Language is the bare code, "de" for Locale.GERMANY and "en" for Locale.US, next to the
        // full tag set on the line above.
        response.setLanguage(locale.getLanguage());

        return response;
    }

    /**
     * Must run before storing, because the first test expects only translations in the languages
     * set here to be kept.
     */
    private void setUpTestProjectLanguages(long projectId) {
        ManageLanguageClient manageLanguageClient = new ManageLanguageClient(environmentData());
        manageLanguageClient.as(admin.get().getUsername());

        // The US tag is passed on its own, with US and Germany as the locale list. Any translation
        // tagged with another language, such as en-GB, falls outside the project's languages.
        manageLanguageClient.updateProjectLanguages(projectId, Locale.US.toLanguageTag(), Locale.US, Locale.GERMANY);
    }


}

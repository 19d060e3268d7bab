// Own client: the languages a project offers its customers, and its default language.
package it.com.tormevex.servicedesk.client.language;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import it.com.tormevex.servicedesk.client.language.request.LanguageUpdateRequest;
import it.com.tormevex.servicedesk.client.language.request.ProjectLanguage;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

public class ManageLanguageClient extends RestClient {
    public ManageLanguageClient(JIRAEnvironmentData environmentData) {
        super(environmentData.getBaseUrl().toExternalForm(), "/rest/servicedesk/lingo/1");
    }

    /** Enables the given languages for the project, with the one tagged as its default; fails when the server refuses. */
    public void updateProjectLanguages(long projectId, String defaultLanguageTag, Locale... enabledLanguages) {
        LanguageUpdateRequest request = new LanguageUpdateRequest(
                Arrays.stream(enabledLanguages).map(locale -> new ProjectLanguage(locale, true)).collect(Collectors.toList()), defaultLanguageTag);
        String url = "/project/" + projectId + "/languages";
        ok(url, putJSONWithNoContent(url, request));
    }
}

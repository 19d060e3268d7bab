/*
 * Reads and stores lingo entries and project languages through JSON calls under
 * /rest/backdoor/1/lingo. The OK-result helpers return the decoded body directly.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.request.LingoProjLanguageRequest;
import com.atlassian.servicedesk.internal.api.visiblefortesting.request.LingoRequest;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.LingoResponse;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class LingoBackdoorClient extends RestClient {
    public LingoBackdoorClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/backdoor/1/lingo");
    }

    public LingoResponse retrieveLingo(final Long projId, final String langCode) {
        // The path is built from both keys, so project 10 with language code "en" reads "/10/en".
        return getJSONOKResult("/" + projId + "/" + langCode, LingoResponse.class);
    }

    public Long storeLingo(final LingoRequest lingoRequest) {
        // An empty path posts to the client's base path itself, and the reply decodes as a Long.
        return postJSONOKResult("", lingoRequest, Long.class);
    }

    public Long storeProjectLanguages(final LingoProjLanguageRequest languages) {
        return postJSONOKResult("/languages", languages, Long.class);
    }
}

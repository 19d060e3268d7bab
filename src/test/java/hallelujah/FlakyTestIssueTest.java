/*
 * Drives FlakyTestRetryingServerListener with three results of one test (an error, a failure, then
 * a pass) and checks the issue tracker REST calls it makes against WireMock stubs on loopback. The
 * listener first searches by test name. If nothing is found, it creates an issue. If an issue is
 * found, it raises that issue's count, adds a comment and, when the issue is closed, transitions
 * it back. Its configuration is a temporary JSON file, served under the resource name
 * issuecreator_config.json by a context class loader that the helper installs and then restores.
 */
package hallelujah;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseError;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseFailure;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;
import com.github.tomakehurst.wiremock.junit.WireMockRule;
import hallelujah.test.FlakyTestRetryingServerListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.github.tomakehurst.wiremock.client.WireMock.*;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;

/** The hallelujah server's flaky-test issues (trackFlakyTest): filed through the issue creator against WireMock on loopback. */
public class FlakyTestIssueTest
{
    /**
     * A dynamic port avoids clashes between runs. The port is read back into the config and into
     * the expected self URL.
     */
    @Rule
    public WireMockRule server = new WireMockRule(options().dynamicPort().bindAddress("127.0.0.1"));

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Prefix of every stubbed path. It matches the /jira ending of the server URL written into the
     * config.
     */
    private static final String API = "/jira/rest/api/2/";

    /** A test that errored, then failed, then passed, reported to a listener that files issues as issuecreator_config.json says. */
    private void reportFlakyTest() throws Exception
    {
        // TemporaryFolder deletes the file after each test.
        File config = folder.newFile();
        Files.write(config.toPath(), ("{\"jiraServerUrl\": \"http://127.0.0.1:" + server.port() + "/jira\", \"jiraUserName\": \"u\","
                + " \"jiraPassword\": \"p\", \"projectKey\": \"FLAKY\", \"issueTypeId\": 1, \"flakyTestLabels\": [\"flaky-test\"],"
                + " \"flakyIssuePriorityId\": 3, \"flakyCountFieldId\": \"customfield_1\", \"endStatusName\": \"Closed\","
                + " \"backToStartStatusTransitionId\": 4, \"runnerIdParsingPattern\": \"^([A-Z]+-[A-Z]+)\", \"bambooBuildUrl\": \"http://ci\"}")
                .getBytes(StandardCharsets.UTF_8));
        URL configUrl = config.toURI().toURL();
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // Only the config name is redirected. Every other resource lookup goes to the previous
        // loader.
        thread.setContextClassLoader(new ClassLoader(previous)
        {
            @Override
            public URL getResource(String name)
            {
                return name.equals("issuecreator_config.json") ? configUrl : super.getResource(name);
            }
        });
        // The finally restores the original loader even if the listener throws, so later tests
        // don't find the temporary config.
        try
        {
            FlakyTestRetryingServerListener listener = new FlakyTestRetryingServerListener(3, true);
            TestCaseName name = new TestCaseName("C", "t");
            // Same TestCaseName each time, so all three results count as one test.
            TestCaseResult[] runs = {new TestCaseResult(name, false, 1, new TestCaseError("E", "m", "error log")),
                    new TestCaseResult(name, false, 1, new TestCaseFailure("F", "m", "failure log")), new TestCaseResult(name, true, 1)};
            for (TestCaseResult run : runs)
            {
                // Set on each result, so the runner pattern yields PLAN-JOB for the description
                // and the artifact link.
                run.runnerId = "PLAN-JOB-7@host";
                listener.onResultReceived(null, test -> { }, run);
            }
            // Called after all results. The verifications run only after this returns.
            listener.onFinish(null, null);
        }
        finally
        {
            thread.setContextClassLoader(previous);
        }
    }

    @Test
    public void aNewFlakyTestIsFiledWithItsFailedRunsDescribed() throws Exception
    {
        // An empty search result, so the listener must create a new issue.
        stubFor(get(urlPathEqualTo(API + "search")).willReturn(okJson("{\"issues\": []}")));
        stubFor(post(API + "issue").willReturn(okJson("{\"self\": \"http://x/issue/1\", \"key\": \"FLAKY-1\", \"id\": \"1\"}")));

        reportFlakyTest();

        // The test name is joined as class.method (C.t) and quoted inside a summary search.
        verify(getRequestedFor(urlPathEqualTo(API + "search")).withQueryParam("jql", containing("summary~'\"C.t\"'")));
        // A new issue starts with count 1. Its description holds the runner id, the artifact link
        // built from bambooBuildUrl and the failure log in a noformat block; the error log is not
        // expected there.
        verify(postRequestedFor(urlEqualTo(API + "issue")).withBasicAuth(new com.github.tomakehurst.wiremock.client.BasicCredentials("u", "p"))
                .withRequestBody(matchingJsonPath("$.fields.summary", equalTo("C.t")))
                .withRequestBody(matchingJsonPath("$.fields.customfield_1", equalTo("1")))
                .withRequestBody(matchingJsonPath("$.fields.description", equalTo(
                        "*Runner Id:PLAN-JOB*\n[Test Artifacts link|http://ci/browse/PLAN-JOB/artifact]{noformat}\nfailure log\n{noformat}"))));
    }

    @Test
    public void aKnownFlakyTestCountsOneMoreRunGetsACommentAndIsReopenedWhenClosed() throws Exception
    {
        // The self link points back at WireMock, so calls made through it land on the stubs.
        String self = "http://127.0.0.1:" + server.port() + API + "issue/9";
        // The summary c.T differs in case from C.t, and the status closed differs in case from the
        // configured Closed. The test still expects both to match.
        stubFor(get(urlPathEqualTo(API + "search")).willReturn(okJson("{\"issues\": [{\"self\": \"" + self + "\", \"key\": \"FLAKY-9\", \"id\": \"9\","
                + " \"fields\": {\"summary\": \"c.T\", \"customfield_1\": 3, \"status\": {\"name\": \"closed\"}}}]}")));
        // Any method on the issue's id or key paths answers 204, so the update, comment and
        // transition calls all succeed.
        stubFor(any(urlPathMatching(API + "issue/(9|FLAKY-9).*")).willReturn(noContent()));

        reportFlakyTest();

        // The stored count 3 plus this run gives 4, sent as 4.0. The update goes through the key
        // path.
        verify(putRequestedFor(urlEqualTo(API + "issue/FLAKY-9")).withRequestBody(matchingJsonPath("$.fields.customfield_1", equalTo("4.0"))));
        verify(postRequestedFor(urlEqualTo(API + "issue/9/comment")).withRequestBody(matchingJsonPath("$.body", containing("failure log"))));
        // The reopen uses backToStartStatusTransitionId 4 from the config.
        verify(postRequestedFor(urlEqualTo(API + "issue/9/transitions")).withRequestBody(matchingJsonPath("$.transition.id", equalTo("4"))));
        // A found issue must not lead to a new one being created.
        verify(0, postRequestedFor(urlEqualTo(API + "issue")));
    }
}

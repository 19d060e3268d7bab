/*
 * Checks the server listener that retries failing tests. Each result goes through onResultReceived
 * with a list-backed provider, so the requeued list records every test the listener queues again,
 * and the returned boolean says whether the result was let through. A failure is withheld and
 * requeued until the failures in a row pass the retry limit. A pass is accepted and resets the
 * count. onFinish writes the tests that passed after failing to the flaky list.
 */
package hallelujah;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseError;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseFailure;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;
import hallelujah.test.FlakyTestRetryingServerListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class FlakyTestRetryingServerListenerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<TestCaseName> requeued = new ArrayList<>();

    /**
     * Builds one result for class C and sends it with a null collector and requeued::add as the
     * provider. A failed test whose name starts with error carries a TestCaseError; any other
     * failed test carries a TestCaseFailure.
     */
    private boolean receive(FlakyTestRetryingServerListener listener, String test, boolean passed)
    {
        TestCaseName name = new TestCaseName("C", test);
        TestCaseResult result = passed ? new TestCaseResult(name, true, 1)
                : test.startsWith("error") ? new TestCaseResult(name, false, 1, new TestCaseError("E", "m", "log"))
                : new TestCaseResult(name, false, 1, new TestCaseFailure("F", "m", "log"));
        result.runnerId = "runner";
        return listener.onResultReceived(null, requeued::add, result);
    }

    @Test
    public void aFailedTestIsQueuedAgainAndWithheldUntilItFailedMoreThanMaxRetriesTimes()
    {
        // With a limit of 2, the trace runs as follows. Failures 1 and 2 are withheld and
        // requeued, and failure 3 is let through without a requeue. Failure 4 is withheld, then
        // the pass is accepted and resets the count. Failures 5 and 6 are withheld and failure 7
        // is let through: five requeues in all.
        FlakyTestRetryingServerListener listener = new FlakyTestRetryingServerListener(2, false);
        List<Boolean> accepted = Arrays.asList(receive(listener, "t", false), receive(listener, "t", false), receive(listener, "t", false),
                // let through: counting starts anew
                receive(listener, "t", false),
                // a pass is accepted and also starts the count anew
                receive(listener, "t", true), receive(listener, "t", false), receive(listener, "t", false), receive(listener, "t", false));
        assertEquals(Arrays.asList(false, false, true, false, true, false, false, true), accepted);
        assertEquals(Collections.nCopies(5, new TestCaseName("C", "t")), requeued);
    }

    @Test
    public void onlyTestsThatPassedAfterAFailureAreWrittenToTheFlakyList() throws Exception
    {
        File flakyList = folder.newFile();
        // Limit 1 gives each test one retry. Flaky and error-then-pass fail once, then pass on the
        // requeued run. Broken fails twice and goes through as failed, and passing never fails, so
        // only the first two belong on the list.
        FlakyTestRetryingServerListener listener = new FlakyTestRetryingServerListener(1, false, flakyList);
        receive(listener, "flaky", false);
        receive(listener, "flaky", true);
        receive(listener, "error-then-pass", false);
        receive(listener, "error-then-pass", true);
        receive(listener, "broken", false);
        receive(listener, "broken", false);
        receive(listener, "passing", true);
        // The list is read after onFinish, the point at which the test expects it to have been
        // written.
        listener.onFinish(null, null);
        List<String> lines = Files.readAllLines(flakyList.toPath());
        // Sorted because the test fixes only which names are written, not their order; each line
        // is a full class.method name.
        Collections.sort(lines);
        assertEquals(Arrays.asList("C.error-then-pass", "C.flaky"), lines);
    }
}

/*
 * Decides on the server whether each test result is accepted or the test is queued again, giving
 * each failing test up to maxRetries extra runs before its failure is let through.
 * onResultReceived returns false to drop a failed result after re-adding the test to the provider,
 * and true to accept a result. A per-name retry counter lives in a loading cache, and each retried
 * failure is kept in a synchronized multimap keyed by full test name. A name whose failures stay
 * in that map because a later run passed counts as flaky, and onFinish logs those names, writes
 * them to an optional file and files issues for them.
 */
package hallelujah.test;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;
import com.atlassian.buildeng.hallelujah.api.server.AbstractServerListener;
import com.atlassian.buildeng.hallelujah.api.server.ServerTestCaseProvider;
import com.atlassian.buildeng.hallelujah.api.server.ServerTestCaseResultCollector;
import com.atlassian.servicedesk.test.utils.FlakyTestIssueCreator;
import com.atlassian.servicedesk.test.utils.FlakyTestIssueCreatorFactory;
import com.atlassian.servicedesk.test.utils.FlakyTestIssueCreatorUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FlakyTestRetryingServerListener extends AbstractServerListener
{
    private static final Logger log = Logger.getLogger(FlakyTestRetryingServerListener.class);

    /**
     * How many times we want to retry a failed test
     */
    private final int maxRetries;

    /**
     * Number of times this test was retried
     */
    private final LoadingCache<String, AtomicInteger> retriedTests;

    /**
     * The set of tests that passed only after a retry
     */
    private final Multimap<String, TestCaseResult> flakyTests;

    /**
     * An optional file output where the list of flaky tests that passed after only a retry
     */
    private final File outFile;

    /**
     * Whether to create a JIRA ticket for the flaky tests
     */
    private final boolean createJiraIssues;

    /**
     * The maximum length of a failure or error message written to the log
     */
    private final int messageMaxLength = 10000;

    public FlakyTestRetryingServerListener(int maxRetries, boolean createJiraIssues)
    {
        this(maxRetries, createJiraIssues, null);
    }

    public FlakyTestRetryingServerListener(int maxRetries, boolean createJiraIssues, File flakyTestFile)
    {
        this.maxRetries = maxRetries;
        this.createJiraIssues = createJiraIssues;
        // Counters start at zero on first lookup, so no test has to be registered before its first
        // failure.
        this.retriedTests = CacheBuilder.newBuilder().build(new CacheLoader<String, AtomicInteger>()
        {
            @Override
            public AtomicInteger load(String key) throws Exception
            {
                return new AtomicInteger(0);
            }
        });
        this.outFile = flakyTestFile;
        // Wrapped for synchronized access; one name can map to several stored failed results, one
        // for each retried run.
        this.flakyTests = Multimaps.synchronizedMultimap(HashMultimap.create());
    }

    @Override
    public boolean onResultReceived(ServerTestCaseResultCollector serverTestCaseResultCollector, ServerTestCaseProvider serverTestCaseProvider, TestCaseResult testCaseResult)
    {
        String testCaseFullName = testCaseResult.testCaseName.fullName();

        if (!testCaseResult.passed)
        {
            if (testCaseResult.failure != null)
            {
                // If both failure and error are set, only the failure is logged; abbreviate cuts
                // the text to at most messageMaxLength characters, ending in an ellipsis.
                log.info(testCaseFullName + " has failed:\n" + StringUtils.abbreviate(testCaseResult.failure.toString(), messageMaxLength));
            }
            else if (testCaseResult.error != null)
            {
                log.info(testCaseFullName + " has errored:\n" + StringUtils.abbreviate(testCaseResult.error.toString(), messageMaxLength));
            }

            try
            {
                // increment the number of time that we have retried
                int testRetries = retriedTests.get(testCaseFullName).incrementAndGet();

                // With maxRetries 2, the first and second failures give counts 1 and 2 and are
                // retried, and the third gives 3 and is let through, so a test runs at most
                // maxRetries + 1 times; with 0 the first failure passes straight through.
                if (testRetries > maxRetries)
                {
                    log.info("Retried test " + testCaseFullName + " " + maxRetries + " times, letting it through after received from " + testCaseResult.runnerId);
                    // Clearing both the counter and the stored failures means a test that failed
                    // every run is not reported as flaky, and it starts fresh if it runs again.
                    retriedTests.invalidate(testCaseFullName);
                    flakyTests.removeAll(testCaseFullName);
                    return true;
                }
                else
                {
                    log.info("Retrying test: " + testCaseResult.testCaseName + ", received from " + testCaseResult.runnerId);
                    // The test must be queued again before returning false, otherwise the dropped
                    // result would leave it never rerun.
                    serverTestCaseProvider.addTest(testCaseResult.testCaseName);
                    // there might be multiple failure against the same test case so we care about keeping all of them
                    flakyTests.put(testCaseFullName, testCaseResult);
                    // trigger a retry
                    return false;
                }
            }
            catch (ExecutionException e)
            {
                // A failed cache load is handled like an exhausted budget: the failure is accepted
                // and not retried.
                log.error("Unable to retry even though test failed, letting the test through", e);
                return true;
            }

        }
        else
        {
            // restart the counter back to zero as we have finally passed, we do not want to include results of previous attempts
            retriedTests.invalidate(testCaseFullName);
            // Stored failures are not removed here, so a pass following retried failures leaves
            // the name in flakyTests, which is exactly what onFinish reports.
            return true;
        }
    }

    @Override
    public void onFinish(ServerTestCaseProvider clientTestCaseProvider, ServerTestCaseResultCollector clientTestCaseResultCollector)
    {
        // Nothing is logged, written or filed when every test passed first time or failed through
        // its whole budget.
        if (!flakyTests.isEmpty())
        {
            log.info("Tests were found that passed only after a retry:");
            for (String flakyTest : flakyTests.keySet())
            {
                log.info(" " + flakyTest);
            }
            // The file is written before issues are filed, so an issue-creation error cannot stop
            // the list from reaching disk.
            writeFlakyTestListToFile();
            createJiraIssuesForFlakyTests();
        }
    }

    private void createJiraIssuesForFlakyTests()
    {
        if (createJiraIssues)
        {
            // The creator is closed by try-with-resources; an exception for any name aborts the
            // rest of the loop and is only logged, so nothing is thrown out of onFinish from here.
            try (FlakyTestIssueCreator flakyTestIssueCreator = FlakyTestIssueCreatorFactory.createInstance())
            {
                for (String flakyTestName : flakyTests.keySet())
                {
                    log.info("Creating / Updating jira ticket for " + flakyTestName);
                    Collection<TestCaseResult> testCaseResults = flakyTests.get(flakyTestName);
                    // Only results with a failure feed the description, so a name whose stored
                    // results are all errors gets an empty description.
                    String description = createIssueDescriptionMessage(
                            testCaseResults,
                            flakyTestIssueCreator.getProperties().getRunnerIdParsingPattern(),
                            flakyTestIssueCreator.getProperties().getBambooBuildUrl());

                    flakyTestIssueCreator.createOrUpdateFlakyTestIssue(flakyTestName, description);
                }
            }
            catch (Exception e)
            {
                log.error("Error while Creating / Updating jira ticket for flaky test", e);
            }
        }
    }

    private void writeFlakyTestListToFile()
    {
        if (outFile != null)
        {
            try
            {
                // Writes one full test name per line, overwriting any existing file.
                FileUtils.writeLines(outFile, flakyTests.keySet());
                log.info("Wrote flaky tests to " + outFile.getName());
            }
            catch (IOException e)
            {
                // Write errors are logged and swallowed, so issue creation still goes ahead.
                log.error("Unable to write flaky tests to " + outFile.getName(), e);
            }
        }
    }

    /**
     * Creates a test failure message with each test failure with bamboo build link appended to it
     *
     * @param runnerIdParsingPatternStr - Pattern to parse BuildId from RunnerId
     * @param bambooUrl base Bamboo build URL
     */
    private String createIssueDescriptionMessage(Collection<TestCaseResult> testCaseResults, String runnerIdParsingPatternStr, String bambooUrl)
    {
        // Compiled once per test name and reused for every stored result of that name.
        final Pattern pattern = Pattern.compile(runnerIdParsingPatternStr);
        final StringBuilder descriptionsBuilder = new StringBuilder();

        testCaseResults.stream()
                .filter(testCaseResult -> testCaseResult.failure != null)
                .forEach(testCaseResult -> {
                    final String runnerId = parseBuildIdFromRunnerId(pattern, testCaseResult.runnerId);
                    // Each stored failure adds one section built from its failure log, its parsed
                    // build id and the build URL, in the collection's iteration order.
                    final String issueDescriptionMessage = FlakyTestIssueCreatorUtils.createIssueDescriptionMessage(testCaseResult.failure.log, runnerId, bambooUrl);
                    descriptionsBuilder.append(issueDescriptionMessage);
                });

        return descriptionsBuilder.toString();
    }

    private String parseBuildIdFromRunnerId(final Pattern pattern, final String runnerId)
    {
        // find() searches anywhere in the runner id rather than matching the whole string, and the
        // pattern needs at least one capturing group, or group(1) throws
        // IndexOutOfBoundsException.
        final Matcher matcher = pattern.matcher(runnerId);
        String bambooAgentId = "";
        if (matcher.find())
        {
            bambooAgentId = matcher.group(1); // use capturing group one
        }
        // Returns an empty string when the runner id does not match, and that empty value is
        // passed on as the build id.
        return bambooAgentId;
    }

}

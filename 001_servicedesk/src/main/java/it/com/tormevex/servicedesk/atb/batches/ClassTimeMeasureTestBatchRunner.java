/*
 * Runs a batch of test classes like its parent runner while timing each child class. Once the
 * whole batch finishes, it writes the collected per-class times to a JSON report. The timing map
 * fills during runChild and is read only after super.run returns.
 */
package it.com.tormevex.servicedesk.atb.batches;

import com.atlassian.test.batching.TestBatchRunner;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.RunnerBuilder;

/**
 * Test batch runner which measures how long it takes each test class to execute.
 */
public class ClassTimeMeasureTestBatchRunner extends TestBatchRunner {

    /**
     * Keyed by the child's class name, so a second child with the same name overwrites the earlier
     * time.
     */
    private Map<String, Long> testClassExecutionTime = Maps.newConcurrentMap();

    public ClassTimeMeasureTestBatchRunner(Class<?> suiteClass, RunnerBuilder builder) throws InitializationError {
        super(suiteClass, builder);
    }

    @Override
    protected void runChild(Runner runner, RunNotifier notifier) {
        Stopwatch stopwatch = Stopwatch.createUnstarted();
        stopwatch.start();
        runner.run(notifier);
        stopwatch.stop();
        // The elapsed time is truncated to whole milliseconds, so 1.9 ms is recorded as 1.
        testClassExecutionTime.put(runner.getDescription().getClassName(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    @Override
    public void run(final RunNotifier notifier) {
        super.run(notifier);

        TestTimeReportWriter.writeToReportFile(testClassExecutionTime, getDescription().getClassName());
    }
}

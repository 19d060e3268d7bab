/*
 * Keeps the test client's build output from going quiet while it waits for its first test, by
 * logging a line every five minutes from a background thread. The static factory starts the thread
 * after construction. The first call to onTestStart or onFinish flips a shared stop flag once and
 * interrupts the thread, and the thread also stops on its own after about 91 minutes.
 */
package hallelujah.test;

import com.atlassian.buildeng.hallelujah.api.client.AbstractClientListener;
import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseProvider;
import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseResultCollector;
import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseRunner;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.fugue.Effect;
import com.atlassian.fugue.Option;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class HungBuildKillerPreventClientListener extends AbstractClientListener
{
    /**
     * Starting the thread here rather than in the constructor keeps it from seeing a partly built
     * listener, and the private constructor forces callers through this method.
     */
    public static HungBuildKillerPreventClientListener create()
    {
        HungBuildKillerPreventClientListener listener = new HungBuildKillerPreventClientListener();
        listener.init();
        return listener;
    }
    private static final Logger log = Logger.getLogger(HungBuildKillerPreventClientListener.class);

    /**
     * Checked before each five-minute sleep, so checks fall at roughly 0, 5, up to 90 minutes, at
     * most 19 lines are logged, and the last sleep ends near 95 minutes.
     */
    private static final long MAX_TIMEOUT = TimeUnit.MINUTES.toNanos(91);
    /**
     * Shared between the logging thread and the test callbacks; once true it never goes back to
     * false.
     */
    private final AtomicBoolean loggingStopped = new AtomicBoolean(false);
    private final Stopwatch stopwatch = Stopwatch.createUnstarted();
    private Option<Thread> hungBuildPreventerThread = Option.none();

    private HungBuildKillerPreventClientListener()
    {

    }

    /**
     * Simple hook up of support of background logging that will run until the first test is run
     */
    private void init()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                stopwatch.start();
                try
                {
                    while (!loggingStopped.get() && stopwatch.elapsed(TimeUnit.NANOSECONDS) < MAX_TIMEOUT)
                    {
                        log.info("Logging just to prevent hung build killer stopping us in event of slow startup of server ...");
                        try
                        {
                            Thread.sleep(TimeUnit.MINUTES.toMillis(5));
                        }
                        catch (InterruptedException ie)
                        {
                            // An interrupt from stopLoggingIfRunning wakes the sleep early, and
                            // the loop then ends on its next check.
                            loggingStopped.set(true);
                        }
                    }
                }
                finally
                {
                    // Set again here so the flag is true however the loop ends, including the time
                    // limit, and a later stopLoggingIfRunning then does not interrupt a finished
                    // thread.
                    loggingStopped.set(true);
                    stopwatch.stop();
                }
                log.info("Exiting from hung build killer thread ...");
            }
        });
        // Daemon, so a thread still sleeping never keeps the JVM alive.
        thread.setDaemon(true);
        thread.setName("HungBuildKillerPreventClientListenerThread");
        hungBuildPreventerThread = Option.some(thread);
        thread.start();
    }

    @Override
    public boolean onTestStart(ClientTestCaseRunner clientTestCaseRunner, ClientTestCaseProvider clientTestCaseProvider, ClientTestCaseResultCollector clientTestCaseResultCollector, TestCaseName testCaseName)
    {
        stopLoggingIfRunning();
        // Returning true lets the test run; this listener only watches for the first start.
        return true;
    }

    @Override
    public void onFinish(ClientTestCaseRunner clientTestCaseRunner, ClientTestCaseProvider clientTestCaseProvider, ClientTestCaseResultCollector clientTestCaseResultCollector)
    {
        stopLoggingIfRunning();
    }

    /**
     * compareAndSet lets exactly one caller interrupt the thread; later test starts, or a thread
     * that already hit its time limit, find the flag true and do nothing.
     */
    private void stopLoggingIfRunning()
    {
        // we are starting first test, so reduce noise and stop logging something
        if (loggingStopped.compareAndSet(false, true)) //first test invocation pls
        {
            hungBuildPreventerThread.foreach(new Effect<Thread>()
            {
                @Override
                public void apply(Thread thread)
                {
                    log.info("We have stopped the hung build killer thread from executing");
                    thread.interrupt();
                }
            });
        }
    }

}

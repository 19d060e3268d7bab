/*
 * Empties the mail queue through the mail backdoor after every finished test and once more when
 * the whole JUnit run ends, so mail left by one test is not seen by the next. Any exception from
 * wiping is logged and swallowed, so a listener error never changes a test result.
 */
package it.com.tormevex.servicedesk.util.listener;

import it.com.tormevex.servicedesk.backdoor.MailBackdoorClient;
import it.com.tormevex.servicedesk.util.ServiceDeskIntegrationTestSetupUtils;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WipeMailQueueListener extends RunListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(WipeMailQueueListener.class);

    /**
     * Built once per listener from the shared environment data, and reused by both callbacks.
     */
    private final MailBackdoorClient mailBackdoorClient = new MailBackdoorClient(
            ServiceDeskIntegrationTestSetupUtils.getEnvironmentData());

    @Override
    public void testFinished(Description description) throws Exception {
        wipeWithCatch();
    }

    @Override
    public void testRunFinished(Result result) throws Exception {
        wipeWithCatch();
    }

    private void wipeWithCatch() {
        try {
            mailBackdoorClient.wipeQueue();
        } catch (Exception e) {
            LOGGER.error("Was error thrown while wiping queue", e);
        }
    }
}

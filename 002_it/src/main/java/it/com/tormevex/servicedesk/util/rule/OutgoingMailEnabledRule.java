/*
 * Turns on outgoing mail and starts a local SMTP server for the duration of the test. Afterwards
 * it disables outgoing mail, clears the received messages and stops the server. Failures while
 * clearing or stopping are logged, not thrown.
 */
package it.com.tormevex.servicedesk.util.rule;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.util.MailSupport;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingMailEnabledRule implements TestRule {
    private final ServiceDeskBackdoor backdoor;
    private final MailSupport mailSupport;
    private Logger log = LoggerFactory.getLogger(getClass());

    public OutgoingMailEnabledRule(ServiceDeskBackdoor backdoor, MailSupport mailSupport) {
        this.backdoor = backdoor;
        this.mailSupport = mailSupport;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                backdoor.outgoingMailBackdoorClient().enable();
                // Mail is enabled before the server is started, and both happen outside the try,
                // so if either throws, the test and the teardown are both skipped.
                mailSupport.configureAndStartSmtpServer();

                try {
                    base.evaluate();
                } finally {
                    // This call is not wrapped in its own try: if it throws, the clear and stop
                    // steps below are skipped.
                    backdoor.outgoingMailBackdoorClient().disable();

                    // Each cleanup step has its own try, so a failure to clear messages still lets
                    // the server stop, and neither failure changes the test's outcome.
                    try {
                        mailSupport.clearQueueAndMessages();
                    } catch (Exception e) {
                        log.warn("Was a problem while removing all received messages",e);
                    }

                    try {
                        mailSupport.stopServer();
                    } catch (Exception e) {
                        log.warn("Failed to stop outgoing Mail Server",e);
                    }
                }
            }
        };
    }
}

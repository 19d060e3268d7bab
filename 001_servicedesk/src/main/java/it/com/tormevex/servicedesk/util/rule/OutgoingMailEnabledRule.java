/*
 * Runs each test with Jira outgoing mail enabled and a test SMTP server started, clearing captured
 * mail before and after so every test starts empty. As a TestWatcher it also saves each captured
 * message to disk when a test fails, one text file per message under a folder for the test class.
 * The parent's statement is nested inside this setup and teardown, so failed runs while the
 * messages still exist, before the finally block clears them.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.google.common.collect.ImmutableList;

import io.atlassian.fugue.Iterables;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.util.MailSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingMailEnabledRule extends TestWatcher {

    private final MailSupport mailSupport;

    private Logger log = LoggerFactory.getLogger(getClass());

    private final File artifactDir;

    private static File defaultArtifactDir() {
        return new File("target/email_logs");
    }

    public OutgoingMailEnabledRule(final MailSupport mailSupport) {
        this.mailSupport = mailSupport;
        this.artifactDir = defaultArtifactDir();
    }

    public OutgoingMailEnabledRule(final MailSupport mailSupport, final File artifactDir) {
        this.mailSupport = mailSupport;
        this.artifactDir = artifactDir;
    }

    public MailSupport getMailSupport() {
        return mailSupport;
    }

    /**
     * Best effort: a failure is only logged, so it cannot hide the test outcome or block the
     * server stop that follows.
     */
    private void clearQueueSafely() {
        try {
            mailSupport.clearQueueAndMessages();
        } catch (Exception e) {
            log.warn("Was a problem while removing all received messages", e);
        }

    }

    @Override
    public Statement apply(final Statement base, final Description description) {
        // super.apply adds the TestWatcher callbacks. Evaluating it inside the try makes failed
        // fire before the cleanup in finally wipes the messages it saves.
        final Statement parentStatement = super.apply(base, description);

        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Setup happens outside the try, so a failure here skips the test and no teardown
                // runs.
                mailSupport.enableOutgoingMailClient();
                mailSupport.configureAndStartSmtpServer();

                clearQueueSafely();

                try {
                    parentStatement.evaluate();
                } finally {
                    mailSupport.disableOutgoingMailClient();
                    clearQueueSafely();
                    // Stop errors are only logged, so the test's own result still propagates.
                    try {
                        mailSupport.stopServer();
                    } catch (Exception e) {
                        log.warn("Failed to stop outgoing Mail Server", e);
                    }
                }
            }
        };
    }

    @Override
    protected void failed(@Nonnull Throwable e, @Nonnull Description description) {
        // Copied first, so the saving loop works on a fixed snapshot of the received messages.
        ImmutableList<MimeMessage> mimeMessages = ImmutableList.copyOf(mailSupport.getMailService().getReceivedMessages());
        getTargetDir(description).mkdirs();

        mimeMessages.forEach(
                message -> {
                    try {
                        Address[] recipients = message.getAllRecipients();
                        // Only the first recipient names the file. A message whose recipient list
                        // is empty is skipped.
                        Option<Address> recipient = Iterables.first(Arrays.asList(recipients));
                        if (recipient.isDefined()) {
                            // The text before @ is used; for example, agent@host gives agent.
                            String recipientName = StringUtils.substringBefore(recipient.get().toString(), "@");
                            File targetFile = getTargetFile(description, recipientName, "txt");
                            try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
                                message.writeTo(fileOutputStream);
                            }
                        }
                    }
                    catch (Exception exception) {
                        log.error("Failed to save message", exception);
                    }
                });
    }

    private File getTargetDir(Description description) {
        // For example, class "it.com.tormevex.servicedesk.foo.BarTest" gives directory
        // "foo.BarTest".
        String shortenedClassName = description.getClassName().replace("it.com.tormevex.servicedesk.", "");
        return new File(artifactDir, shortenedClassName);
    }

    private File getTargetFile(Description description, String toAddress, String extension) {
        // The first choice is method_recipient_timestamp.txt, such as
        // testFoo_agent_<day.hour.minute.second>.txt. If that file exists, testFoo-1.txt,
        // testFoo-2.txt and so on are tried until a free name is found.
        String fileName = generateFileName(description, toAddress);
        File targetDir = getTargetDir(description);
        File targetFile = new File(targetDir, fileName + "." + extension);
        int fileNum = 1;

        while (targetFile.exists()) {
            targetFile = new File(getTargetDir(description), description.getMethodName() + "-" + (fileNum++) + "." + extension);
        }
        return targetFile;
    }

    private String generateFileName(Description description, String toAddress) {
        Date now = new Date();
        // Second resolution with no month or year. Two messages to the same recipient within one
        // second get the same name, which the counter loop in getTargetFile resolves.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.HH.mm.ss");
        String nowTimeStamp = simpleDateFormat.format(now);
        return description.getMethodName() + "_" + toAddress + "_" + nowTimeStamp;
    }
}

// Stand-in for the outside functional-test library: only the members this suite calls, working on GreenMail.
package com.atlassian.jira.webtests.util.mail;

import com.atlassian.jira.testkit.client.log.FuncTestLoggerImpl;
import com.atlassian.jira.webtests.JIRAServerSetup;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** A GreenMail server on free local ports that the server under test sends its mail to. */
public class MailService {
    private static final long WAIT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private final FuncTestLoggerImpl logger;
    private GreenMail greenMail;
    private ServerSetup smtp;

    public MailService(FuncTestLoggerImpl logger) {
        this.logger = logger;
    }

    public GreenMail configureAndStartGreenMail(JIRAServerSetup[] setups) throws BindException {
        ServerSetup[] bound = new ServerSetup[setups.length];
        for (int i = 0; i < setups.length; i++) {
            bound[i] = new ServerSetup(freePort(), "localhost", setups[i].getProtocol());
            if (ServerSetup.PROTOCOL_SMTP.equals(bound[i].getProtocol())) {
                smtp = bound[i];
            }
        }
        GreenMail started = new GreenMail(bound);
        try {
            started.start();
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof BindException) {
                    throw (BindException) t;
                }
            }
            throw e;
        }
        greenMail = started;
        logger.log("Started mail server: " + java.util.Arrays.toString(bound));
        return greenMail;
    }

    private static int freePort() throws BindException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new BindException("No free port: " + e.getMessage());
        }
    }

    public boolean isRunning() {
        return greenMail != null;
    }

    public void stop() {
        if (greenMail != null) {
            greenMail.stop();
            greenMail = null;
            logger.log("Stopped mail server");
        }
    }

    public void addUser(String email, String login, String password) {
        greenMail.setUser(email, login, password);
    }

    public void sendTextMessage(String to, String from, String subject, String body) {
        GreenMailUtil.sendTextEmail(to, from, subject, body, smtp);
    }

    /** Waits up to 30 seconds until {@code count} messages have arrived in all. */
    public boolean waitForIncomingMessage(int count) throws InterruptedException {
        return greenMail.waitForIncomingEmail(WAIT_MILLIS, count);
    }

    public MimeMessage[] getReceivedMessages() {
        return greenMail.getReceivedMessages();
    }

    public MimeMessage[] getReceivedMessagesAndClear() throws FolderException {
        MimeMessage[] messages = greenMail.getReceivedMessages();
        removeAllReceivedMessages();
        return messages;
    }

    /** Waits for a first message and gives it. */
    public MimeMessage waitAndGetReceivedMessage() throws InterruptedException {
        if (!waitForIncomingMessage(1)) {
            throw new AssertionError("No mail arrived within " + WAIT_MILLIS + " ms");
        }
        return greenMail.getReceivedMessages()[0];
    }

    public void removeAllReceivedMessages() throws FolderException {
        greenMail.purgeEmailFromAllMailboxes();
    }

    public MailFolder getUserInbox(String email) throws FolderException {
        return greenMail.getManagers().getImapHostManager()
                .getInbox(greenMail.getManagers().getUserManager().getUserByEmail(email));
    }
}

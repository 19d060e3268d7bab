/*
 * Test helper that runs a local GreenMail mail server for Service Desk integration tests and
 * drives both ends of the mail flow. Setup goes through configureAndStartSmtpServer or
 * startMockMailServerForTesting: a server is started with bind retries, then registered with Jira
 * through the backdoor. The wait methods flush Jira's outgoing queue and poll the server's
 * received messages against a predicate. Content helpers pull plain-text or HTML bodies out of
 * single-part or nested multipart MIME messages. Separate backdoor calls toggle mocked on-demand
 * properties, incoming IMAP channels and the outgoing-mail setting.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.jira.testkit.client.log.FuncTestLoggerImpl;
import com.atlassian.jira.webtests.JIRAServerSetup;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.jira.webtests.util.mail.MailService;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.test.data.model.User;
import com.atlassian.util.concurrent.atomic.AtomicInteger;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.client.outgoingemail.OutgoingEmailJiraSettingsClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestMailStoreURLProvider;

import java.io.IOException;
import java.net.BindException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class MailSupport {

    /**
     * Subject prefix given to the SMTP server that Jira is told to use, so mail Jira sends carries
     * this prefix.
     */
    public static final String DEFAULT_SUBJECT_PREFIX = "[JIRATEST]";

    private static final String DEFAULT_FROM_ADDRESS = "mailtest@sender.example";

    /**
     * Upper bound in milliseconds (60 seconds) on how long waitForMatching keeps polling.
     */
    private static final int WAIT_FOR_MATCHING_DELAY = 60 * 1000;

    /**
     * Number of start attempts getGreenMail makes before giving up on a bind failure.
     */
    private static final int MAX_NUMBER_RETRIES = 20;

    private final MailService mailService;

    private final ServiceDeskBackdoor backdoor;

    private final OutgoingEmailJiraSettingsClient outgoingEmailJiraSettingsClient;

    public MailSupport(ServiceDeskBackdoor backdoor, JIRAEnvironmentData environmentData) {
        this.backdoor = backdoor;
        this.mailService = new MailService(new FuncTestLoggerImpl());
        this.outgoingEmailJiraSettingsClient = new OutgoingEmailJiraSettingsClient(environmentData);
    }

    public MailService getMailService() {
        return mailService;
    }

    /**
     * Starts GreenMail and registers its SMTP port with Jira as an outgoing server using the
     * default sender and subject prefix, so mail Jira sends arrives at this local server.
     */
    public GreenMail configureAndStartSmtpServer() {
        GreenMail greenMail = getGreenMail();
        backdoor.mailServers().addSmtpServer(DEFAULT_FROM_ADDRESS, DEFAULT_SUBJECT_PREFIX, greenMail.getSmtp().getPort());
        return greenMail;
    }

    /**
     * The loop stops as soon as a server is present or the counter reaches 20. getAndIncrement
     * compares the old value, so counters 0 to 19 give exactly 20 attempts. If the first attempt
     * hits a BindException and the second succeeds, the server is returned. If every attempt fails
     * with a bind error, the last BindException is rethrown wrapped. If attempts return null
     * without throwing, null is returned after 20 tries.
     */
    private GreenMail getGreenMail() {
        AtomicInteger retries = new AtomicInteger(0);
        JIRAServerSetup[] jiraServerSetup = JIRAServerSetup.SMTP_POP3_IMAP;
        Option<GreenMail> greenMailOption = Option.none();
        Option<Throwable> exception = Option.none();
        while (greenMailOption.isEmpty() && retries.getAndIncrement() < MAX_NUMBER_RETRIES) {

            try {
                greenMailOption = Option.option(mailService.configureAndStartGreenMail(jiraServerSetup));
            } catch (BindException e) {
                exception = Option.some(e);
                greenMailOption = Option.none();
            }
        }
        if (greenMailOption.isEmpty() && exception.isDefined()) {
            throw new RuntimeException(exception.get());
        }

        return greenMailOption.getOrNull();
    }

    public void addUser(String username) {
        // Creates a mailbox whose address is the username plus a local-host domain, with the
        // username also used as login and password.
        mailService.addUser(username + "@localhost", username, username);

    }

    public void addUsers(List<MailAccount> accounts) {
        accounts.forEach(account -> mailService.addUser(account.getEmail(), account.getUsername(), account.getPassword()));
    }


    public void sendMessage(String from, String to, String subject, String body) {
        // The recipient is passed to the mail service first and the sender second, the reverse of
        // this method's parameter order.
        mailService.sendTextMessage(to, from, subject, body);
    }

    public void clearMessages() {
        try {
            mailService.removeAllReceivedMessages();
        } catch (FolderException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call uses a fresh Session with empty properties and connects a new Store; the INBOX is
     * returned unopened, so callers must open it.
     */
    private Folder getFolder(String protocol, String host, int port, String username, String password) {
        Properties props = new Properties();
        Session session = Session.getInstance(props);

        final URLName urlName = new URLName(protocol, host, port, null, username, password);
        try {
            final Store store = session.getStore(urlName);
            store.connect();
            return store.getFolder("INBOX");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public List<Message> getInboxMessages(String protocol, String host, int port, String username, String password) {
        final Folder folder = getFolder(protocol, host, port, username, password);
        try {
            // Opened read-only so reading does not change message flags on the server.
            folder.open(Folder.READ_ONLY);
            return Arrays.asList(folder.getMessages());
        } catch (MessagingException e) {
            throw new RuntimeException(e);
        }
    }

    public MailFolder getMailbox(String email) {
        try {
            return mailService.getUserInbox(email);
        } catch (FolderException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads straight from GreenMail's in-memory mailbox for the address, without any protocol
     * connection.
     */
    public List<MimeMessage> getMessagesForEmail(String email) {
        return getMailbox(email)
                .getMessages()
                .stream()
                .map(message -> message.getMimeMessage())
                .collect(Collectors.toList());
    }

    public void stopServer() {

        // The running state is captured before flushing, so the wait and stop below run only if
        // the server was up.
        final boolean mailServiceRunning = mailService.isRunning();

        // flushQueue returns how many queued mails Jira sent; that count is what the server waits
        // to receive before it is stopped.
        int mailInQueue = backdoor.mailBackdoorClient().flushQueue();
        if (mailServiceRunning) {
            try {
                mailService.waitForIncomingMessage(mailInQueue);
                mailService.stop();
            } catch (InterruptedException e) {
                System.err.println("Unable to stop GreenMail");
                e.printStackTrace();
            }

            Poller.waitUntilFalse("Failed to stop the mail server within 30 seconds", Conditions.forSupplier(30 * 1000L,
                    mailService::isRunning));
        }

    }

    /**
     * Returns true as soon as at least numMatches received messages satisfy the predicate, so
     * extra matches still count as success. With numMatches 2 and three received messages of which
     * two match, it returns true. It returns false on interrupt, after 60 seconds, or once the
     * server stops running.
     */
    public boolean waitForMatching(final int numMatches, final Predicate<MimeMessage> messagePredicate) {
        // Flushing first pushes mail waiting in Jira's queue out to the server; otherwise the wait
        // could see nothing.
        flushQueue();
        Stopwatch stopwatch = Stopwatch.createStarted();
        while (mailService.isRunning() && stopwatch.elapsed(TimeUnit.MILLISECONDS) <= WAIT_FOR_MATCHING_DELAY) {
            try {
                mailService.waitForIncomingMessage(numMatches);
                MimeMessage[] receivedMessages = mailService.getReceivedMessages();
                long matches = Arrays.stream(receivedMessages).filter(messagePredicate).count();
                if (matches < numMatches) {
                    continue;
                } else {
                    return true;
                }

            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * On success every matching message is returned, which may be more than numMatches. On failure
     * the actual match count is put in the exception, e.g. "Expected 2 … but 1 found".
     */
    public List<MimeMessage> waitForMatchingAndRetrieve(final int numMatches, final Predicate<MimeMessage> messagePredicate) {
        if (waitForMatching(numMatches, messagePredicate)) {
            return ImmutableList.copyOf(mailService.getReceivedMessages()).stream().filter(messagePredicate).collect(Collectors.toList());
        }
        long matches = Arrays.stream(mailService.getReceivedMessages()).filter(messagePredicate).count();
        throw new RuntimeException(String.format("Expected %d messages matching predicate, but %d found", numMatches, matches));
    }

    public List<MimeMessage> waitForMatchingThenRetrieveAndClear(final int numMatches, final Predicate<MimeMessage> messagePredicate) {
        List<MimeMessage> mimeMessages = waitForMatchingAndRetrieve(numMatches, messagePredicate);
        // Clearing after retrieval keeps these messages from being counted again by later waits.
        clearMessages();
        return mimeMessages;
    }

    public Predicate<MimeMessage> hasExpectedRecipient(final String recipientEmail) {
        return mimeMessage -> {
            try {
                // Only the first TO recipient is compared, by its string form; a
                // MessagingException counts as no match.
                return mimeMessage.getRecipients(Message.RecipientType.TO)[0].toString().equals(recipientEmail);
            } catch (MessagingException e) {
                return false;
            }
        };
    }

    public Predicate<MimeMessage> containsExpectedText(final String expectedText) {
        // Uses the public getMailContent, so a message with neither plain nor HTML content makes
        // the predicate throw instead of returning false.
        return mimeMessage -> getMailContent(mimeMessage).contains(expectedText);
    }

    public String getTextMailContent(MimeMessage message) {
        return getMailContent(message, "text/plain").getOrThrow(() -> new RuntimeException("No text content in message"));
    }

    public Document getHtmlMailContent(MimeMessage message) {
        return Jsoup.parse(getMailContent(message, "text/html").getOrThrow(() -> new RuntimeException("No html content in message")));
    }


    /**
     * Plain text is preferred, and HTML is used only when no text/plain part is found.
     */
    public String getMailContent(MimeMessage message) {

        Option<String> textContentOption = getMailContent(message, "text/plain");
        if (textContentOption.isDefined()) {
            return textContentOption.get();
        } else {
            Option<String> textContentOptionModifiedMessage = getMailContent(message, "text/html");
            if (textContentOptionModifiedMessage.isDefined()) {
                return textContentOptionModifiedMessage.get();
            }
        }
        throw new RuntimeException("No html or text content found in message");
    }


    public int flushQueue() {
        return backdoor.mailBackdoorClient().flushQueue();
    }

    /**
     * Wiping discards Jira's queued mail without sending it, unlike flushQueue, and then empties
     * the server's received messages.
     */
    public void clearQueueAndMessages() {
        backdoor.mailBackdoorClient().wipeQueue();
        clearMessages();
    }

    public void addNewMailChannel(long projectId, int requestTypeId, String emailUsername, GreenMail greenmail, boolean isOnDemand) {

        // The IMAP port is converted to a string because the backdoor takes it that way; the
        // channel always points at localhost over imap.
        String iMapPort = "" + greenmail.getImap().getPort();
        backdoor.incomingEmailBackdoorClientScala().addEmailChannel(
                projectId, requestTypeId, emailUsername, "imap", "localhost", iMapPort, isOnDemand
        );

    }

    public void enableMockODEnvironment() {
        // Both properties must be set together to mock the on-demand environment;
        // disableMockODEnvironment removes the same two.
        backdoor.systemProperties().setProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY(), "true");
        backdoor.systemProperties().setProperty("sd.fake.ondemand", "true");
    }

    public void disableMockODEnvironment() {
        backdoor.systemProperties().unsetProperty("sd.fake.ondemand");
        backdoor.systemProperties().unsetProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY());
    }

    public void enableOutgoingMailClient() {
        // Admin credentials are selected before each settings call because changing the outgoing
        // mail setting is done as that user.
        outgoingEmailJiraSettingsClient.asUser(User.COMMON_ADMIN);
        outgoingEmailJiraSettingsClient.enable();
    }

    public void disableOutgoingMailClient() {
        outgoingEmailJiraSettingsClient.asUser(User.COMMON_ADMIN);
        outgoingEmailJiraSettingsClient.disable();
    }


    public GreenMail startMockMailServerForTesting(final List<MailAccount> users) {

        GreenMail greenMail = configureAndStartSmtpServer();
        addUsers(users);
        // Clearing runs after server start and account creation so each test begins with an empty
        // received list.
        clearMessages();

        return greenMail;
    }

    public void stopMailServerAndCloseWarnPopup(WebDriver driver) {
        stopServer();
        closeWarnPopup(driver);
    }

    public void closeWarnPopup(WebDriver driver) {
        //close the popup warning by clicking every displayed cancel button
        final List<WebElement> cancelButtons = driver.findElements(By.className("cancel"));
        cancelButtons.stream()
                .filter(WebElement::isDisplayed)
                .forEach(WebElement::click);
    }

    /*
    It's possible to have two versions of the mail - text and html. These methods will return a requested content. If it doesn't exist will return none.
     */


    private Option<String> getMailContent(MimeMessage message, String mediaType) {
        try {
            Object contentObj = message.getContent();
            // A non-multipart message's string body is returned whatever media type was requested.
            if (contentObj instanceof String) {
                return Option.option((String) contentObj);
            } else if (contentObj instanceof MimeMultipart) {
                return getContentFromMultipart(mediaType, (MimeMultipart) contentObj);
            }
        } catch (Exception e) {
            // Any failure while reading content is printed and treated as absent content.
            e.printStackTrace();
        }
        return Option.none();
    }

    /**
     * Parts are searched in order and nested multiparts depth-first; the first match wins. The
     * match is a substring test, so a part typed "text/plain; charset=UTF-8" matches "text/plain".
     */
    private Option<String> getContentFromMultipart(String mediaType, MimeMultipart multipartContent) throws MessagingException, IOException {
        for (int i = 0; i < multipartContent.getCount(); i++) {
            BodyPart part = multipartContent.getBodyPart(i);
            String contentType = part.getContentType();
            if (contentType.contains(mediaType)) {
                return Option.option((String) part.getContent());
            } else if (part.getContent() instanceof MimeMultipart) {
                Option<String> nestedContent = getContentFromMultipart(mediaType, (MimeMultipart) part.getContent());
                if (nestedContent.isDefined()) {
                    return nestedContent;
                }
            }
        }
        return Option.none();
    }
}

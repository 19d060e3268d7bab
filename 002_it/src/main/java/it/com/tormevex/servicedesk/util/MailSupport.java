/*
 * Wraps a GreenMail mail server and the service-desk backdoor for integration tests. It starts
 * GreenMail, registers GreenMail's SMTP port with the backdoor, manages test mailboxes and reads
 * received messages back. The MailService created in the constructor holds all GreenMail state, so
 * GreenMail must be started before users are added, mailboxes are read or messages are cleared.
 * The backdoor calls configure the server under test: its outgoing queue, incoming IMAP channels
 * and system properties. stopServer flushes the server's outgoing queue and waits until GreenMail
 * has received that many messages before stopping it.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.fugue.Option;
import com.atlassian.jira.testkit.client.log.FuncTestLoggerImpl;
import com.atlassian.jira.webtests.JIRAServerSetup;
import com.atlassian.jira.webtests.util.mail.MailService;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.util.concurrent.atomic.AtomicInteger;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.SimpleStoredMessage;
import com.icegreen.greenmail.util.GreenMail;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestMailStoreURLProvider;

import java.net.BindException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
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

/**
 * Mail helpers for integration tests.
 * Split into three sections:
 * 1. GreenMail setup
 * 2. Mail sending/receiving
 * 3. JIRA Mail Backdoor Client wrapper
 */
public class MailSupport {

    public static final String DEFAULT_SUBJECT_PREFIX = "[JIRATEST]";
    private static final String DEFAULT_FROM_ADDRESS = "test-sender@mail.example";
    /**
     * Upper bound on GreenMail start attempts made by getGreenMail.
     */
    private static final int MAX_NUMBER_RETRIES = 20;

    private final MailService mailService;
    private final ServiceDeskBackdoor backdoor;

    public MailSupport(ServiceDeskBackdoor backdoor) {
        this.backdoor = backdoor;
        this.mailService = new MailService(new FuncTestLoggerImpl());
    }

    public MailService getMailService() {
        return mailService;
    }

    //#1 GreenMail setup

    /**
     * Start GreenMail and register its smtp server with the backdoor.
     * Starting GreenMail is retried up to MAX_NUMBER_RETRIES times on bind failures.
     *
     * @return the configured GreenMail instance.
     */
    public GreenMail configureAndStartSmtpServer() {
        GreenMail greenMail = getGreenMail();
        // Registers an SMTP server with the backdoor using the default sender, the subject prefix
        // and the port GreenMail actually bound, so the server under test sends its outgoing mail
        // to this GreenMail.
        backdoor.mailServers().addSmtpServer(DEFAULT_FROM_ADDRESS, DEFAULT_SUBJECT_PREFIX, greenMail.getSmtp().getPort());
        return greenMail;
    }

    /**
     * Retries start-up only on BindException. getAndIncrement returns 0 to 19 on the first 20
     * checks, so at most 20 attempts run, and the 21st check stops the loop. Example: if attempts
     * 1 to 3 throw and attempt 4 succeeds, the fourth instance is returned.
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
        // Only the most recent BindException is kept, and it is rethrown unchecked once every
        // attempt has failed.
        if (greenMailOption.isEmpty() && exception.isDefined()) {
            throw new RuntimeException(exception.get());
        }
        return greenMailOption.getOrNull();
    }

    public void addUser(String username) {
        // Example: "agent" becomes the address "agent@localhost", with "agent" as both login and
        // password.
        mailService.addUser(username + "@localhost", username, username);
    }

    public void addUsers(List<MailAccount> accounts) {
        accounts.stream().forEach(account -> mailService.addUser(account.getEmail(), account.getUsername(), account.getPassword()));
    }

    //#2 Mail sending/receiving

    public void sendMessage(String from, String to, String subject, String body) {
        // MailService takes the recipient before the sender, so the arguments are swapped here.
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
     * Builds a store URL with no file part, such as protocol "imap" on the GreenMail port, and
     * connects. The INBOX is returned unopened, and any failure is wrapped unchecked.
     */
    private Folder getFolder(String protocol, String host, int port, String username, String password) {
        Properties props = new Properties();
        Session session = Session.getInstance(props);
        URLName urlName = new URLName(protocol, host, port, null, username, password);
        try {
            Store store = session.getStore(urlName);
            store.connect();
            return store.getFolder("INBOX");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public List<Message> getInboxMessages(String protocol, String host, int port, String username, String password) {
        Folder folder = getFolder(protocol, host, port, username, password);
        try {
            // Opened read-only, so the messages cannot be changed through this folder.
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

    public List<MimeMessage> getMessagesForEmail(String email) {
        return (List<MimeMessage>) getMailbox(email)
                .getMessages()
                .stream()
                .map(message -> {
                    // Assumes that every message in a GreenMail folder is a SimpleStoredMessage.
                    SimpleStoredMessage simpleMessage = (SimpleStoredMessage) message;
                    return simpleMessage.getMimeMessage();
                })
                .collect(Collectors.toList());
    }

    public void stopServer() {
        // Checked before flushing, because the flush runs even when GreenMail is stopped.
        boolean mailServiceRunning = mailService.isRunning();

        // Flush queued mail so the server can wait for it to arrive before stopping
        int mailInQueue = backdoor.mailBackdoorClient()
                .flushQueue();
        if (mailServiceRunning) {
            try {
                // Blocks until the number of messages just flushed has arrived, and only then
                // stops GreenMail.
                mailService.waitForIncomingMessage(mailInQueue);
                mailService.stop();
            } catch (InterruptedException e) {
                System.err.println("Unable to stop GreenMail");
                e.printStackTrace();
            }
            // Runs even after an interrupt, and fails the test if GreenMail still reports running
            // after 30000 ms.
            Poller.waitUntilFalse("Failed to stop the mail server within 30 seconds", Conditions.forSupplier(30000, mailService::isRunning));
        }
    }

    public String getTextMailContent(MimeMessage message) {
        // A message whose body is a single string is returned as-is, whatever its type.
        return getMailContent(message, "text/plain").getOrThrow(() -> new RuntimeException("No text content in message"));
    }

    public Document getHtmlMailContent(MimeMessage message) {
        // A single-string body is parsed as HTML even when it is plain text.
        return Jsoup.parse(getMailContent(message, "text/html").getOrThrow(() -> new RuntimeException("No html content in message")));
    }

    public String getMailContent(MimeMessage message) {
        // Plain text is preferred, and HTML is only the fallback.
        Option<String> textContentOption = getMailContent(message, "text/plain");
        if (textContentOption.isDefined()) {
            return textContentOption.get();
        }
        Option<String> htmlContentOption = getMailContent(message, "text/html");
        if (htmlContentOption.isDefined()) {
            return htmlContentOption.get();
        }
        throw new RuntimeException("No html or text content found in message");
    }

    //#3 Backdoor methods

    public int flushQueue() {
        return backdoor.mailBackdoorClient().flushQueue();
    }

    public void clearQueueAndMessages() {
        // Wipes the server's pending outgoing mail first, so nothing queued arrives after
        // GreenMail's mailboxes are cleared.
        backdoor.mailBackdoorClient().wipeQueue();
        clearMessages();
    }

    public void addNewMailChannel(long projectId, int requestTypeId, String emailUsername, GreenMail greenmail, boolean isOnDemand) {
        // The backdoor takes the port as a string, so the int is concatenated onto an empty
        // string.
        String iMapPort = "" + greenmail.getImap().getPort();
        backdoor.incomingEmailBackdoorClient().addEmailChannel(Long.valueOf(projectId), Integer.valueOf(requestTypeId), emailUsername, "imap", "localhost", iMapPort, isOnDemand);
    }

    public void enableMockODEnvironment() {
        // Sets both flags to "true", and disableMockODEnvironment unsets them in reverse order.
        backdoor.systemProperties().setProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY(), "true");
        backdoor.systemProperties().setProperty("sd.fake.ondemand", "true");
    }

    public void disableMockODEnvironment() {
        backdoor.systemProperties().unsetProperty("sd.fake.ondemand");
        backdoor.systemProperties().unsetProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY());
    }

    public void enableOutgoingMailBackdoorClient() {
        backdoor.outgoingMailBackdoorClient().enable();
    }

    public GreenMail startMockMailServerForTesting(List<MailAccount> users) {
        // Order matters: GreenMail must be running before accounts are added, and clearing
        // afterwards drops anything received during start-up.
        GreenMail greenMail = this.configureAndStartSmtpServer();
        this.addUsers(users);
        this.clearMessages();
        return greenMail;
    }

    public void stopMailServerAndCloseWarnPopup(WebDriver driver) {
        this.stopServer();
        this.closeWarnPopup(driver);
    }

    public void closeWarnPopup(WebDriver driver) {
        List<WebElement> cancelButtons = driver.findElements(By.className("cancel"));
        // Clicks every displayed element with class "cancel", and does nothing if none is found.
        cancelButtons.stream().filter(WebElement::isDisplayed).forEach(WebElement::click);
    }

    /**
     * A single-string body is returned for any mediaType. For multipart content, the first body
     * part whose content type contains mediaType wins, so "text/plain; charset=UTF-8" matches
     * "text/plain". A part whose content is not a String causes a cast failure.
     */
    private Option<String> getMailContent(MimeMessage message, String mediaType) {
        try {
            Object contentObj = message.getContent();
            if (contentObj instanceof String) {
                return Option.option((String) contentObj);
            } else if (contentObj instanceof MimeMultipart) {
                MimeMultipart multipartContent = (MimeMultipart) contentObj;
                for (int i = 0; i < multipartContent.getCount(); i++) {
                    BodyPart part = multipartContent.getBodyPart(i);
                    String contentType = part.getContentType();
                    if (contentType.contains(mediaType)) {
                        return Option.option((String) part.getContent());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including that cast, is printed and turned into an empty result.
            e.printStackTrace();
        }
        return Option.none();
    }
}

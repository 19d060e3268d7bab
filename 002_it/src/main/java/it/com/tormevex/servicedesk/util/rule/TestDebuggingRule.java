/*
 * Collects browser and server diagnostics into text files when a test fails. starting creates the
 * directory target/webdriverTests/<test class name>. failed then gathers the Jira trace log and
 * the Service Desk ajax log through JavaScript, the SEVERE browser console entries, and tail(800)
 * from the Jira log client. Each of these is written to a file whose name is unique within that
 * directory.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.google.common.base.Preconditions;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;

public class TestDebuggingRule extends TestWatcher {
    private final File artifactDir;
    private final WebDriver webdriver;
    private final ServiceDeskBackdoor backdoor;

    private static File defaultArtifactDir() {
        return new File("target/webdriverTests");
    }

    /**
     * This constructor allows a custom artifact directory, and each argument is rejected with a
     * NullPointerException if null.
     */
    protected TestDebuggingRule(@Nonnull WebDriver webdriver, @Nonnull ServiceDeskBackdoor backdoor, @Nonnull File artifactDir) {
        this.webdriver = Preconditions.checkNotNull(webdriver, "webDriver");
        this.backdoor = Preconditions.checkNotNull(backdoor, "backdoor");
        this.artifactDir = Preconditions.checkNotNull(artifactDir, "artifactDir");
    }

    /**
     * The injected constructor uses the default target/webdriverTests directory.
     */
    @Inject
    public TestDebuggingRule(@Nonnull WebDriver webDriverDebug, @Nonnull ServiceDeskBackdoor backdoor) {
        this(webDriverDebug, backdoor, defaultArtifactDir());
    }

    @Override
    protected void starting(@Nonnull Description description) {
        File dir = getTargetDir(description);
        if (!dir.exists()) {
            // mkdirs runs only when the directory is missing, and if it returns false an
            // IllegalStateException stops the test from starting.
            Preconditions.checkState(dir.mkdirs(), "Unable to create ajax logging output directory " + dir.getAbsolutePath());
        }
    }

    @Override
    public void failed(@Nonnull Throwable e, @Nonnull Description description) {
        final File traceLog = getTargetFile(description, "trace-log ", "txt");
        getTargetFile(description, "test-history ", "txt");
        final File dumpFile = getTargetFile(description, "ajax", "txt");
        final File logFile = getTargetFile(description, "jiralog", "txt");
        final File jsErrorsFile = getTargetFile(description, "js-error-log", "txt");

        JavascriptExecutor js = (JavascriptExecutor) webdriver;
        // The && chain yields a falsy value instead of throwing when any part of
        // window.ServiceDesk.AjaxLog is missing, which Selenium returns as null.
        final String detailedAjaxLog = (String) js.executeScript("return window.ServiceDesk && window.ServiceDesk.AjaxLog && window.ServiceDesk.AjaxLog.get()");

        // dump everything we can
        dumpLogTo(traceLog, getTraceLog());
        dumpLogTo(jsErrorsFile, getErrorLog());
        dumpLogTo(dumpFile, detailedAjaxLog);
        // Each dump's boolean result is ignored, so one failed write does not stop the others.
        dumpLogTo(logFile, backdoor.jiraLogClient().tail(800));
    }

    /**
     * Returns true if the text was written and false on an IOException. A null text writes nothing
     * and leaves an empty file.
     */
    public boolean dumpLogTo(@Nonnull File dumpFile, String text) {
        Preconditions.checkNotNull(dumpFile, "dumpFile");

        boolean failure = false;
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(dumpFile);
            IOUtils.write(text, fileWriter);
        } catch (IOException e) {
            failure = true;
        } finally {
            // closeQuietly also copes with the null writer left when the FileWriter constructor
            // throws.
            IOUtils.closeQuietly(fileWriter);
        }

        return !failure;
    }

    private String getErrorLog() {
        LogEntries browserLogs = webdriver.manage().logs().get("browser");
        List<LogEntry> all = browserLogs.getAll();

        List<String> logEntries = new ArrayList<>();

        for (LogEntry logEntry : all) {
            // Only SEVERE entries are kept, each formatted as "timestamp : message".
            if (logEntry.getLevel() == Level.SEVERE) {
                logEntries.add(logEntry.getTimestamp() + " : " + logEntry.getMessage());
            }
        }

        // Entries are joined with newlines, giving an empty string when there are none.
        return StringUtils.join(logEntries, "\n");
    }

    private String getTraceLog() {
        JavascriptExecutor js = (JavascriptExecutor) webdriver;
        return (String) js.executeScript("return window.JIRA && window.JIRA.trace && window.JIRA.trace.log && window.JIRA.trace.log()");
    }

    private File getTargetDir(Description description) {
        return new File(artifactDir, description.getClassName());
    }

    private File getTargetFile(Description description, String suffix, String extension) {
        // The name is checked only, not created. For method testFoo and suffix ajax it tries
        // testFoo-ajax.txt, then testFoo-ajax-1.txt, testFoo-ajax-2.txt and so on until one does
        // not exist.
        File file = new File(getTargetDir(description), description.getMethodName() + "-" + suffix + "." + extension);
        int fileNum = 1;
        while (file.exists()) {
            file = new File(getTargetDir(description), description.getMethodName() + "-" + suffix + "-" + fileNum++ + "." + extension);
        }
        return file;
    }
}

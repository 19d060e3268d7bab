/*
 * JUnit watcher for WebDriver tests that prepares a per-class output directory when each test
 * starts. When a test fails, it writes four text files there: severe browser log entries, the
 * page's ServiceDesk AJAX log, the recorded test order, and a tail of the Jira log. File names
 * combine the method name and a suffix, and a counter is added so that an existing file is never
 * overwritten.
 */
package it.com.tormevex.servicedesk.util;

import com.google.common.base.Preconditions;

import it.com.tormevex.servicedesk.TestOrderLogger;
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

/**
 * When a test fails, this will output
 * <ul>
 *     <li>The test history</li>
 *     <li>The AJAX log</li>
 *     <li>The tail of the JIRA log</li>
 *     <li>The JavaScript error log</li>
 * </ul>
 */
public class TestDebuggingRule extends TestWatcher
{
    /**
     * Root output directory; each test class gets its own subdirectory named after the class.
     */
    private final File artifactDir;
    private final WebDriver webdriver;
    private final ServiceDeskBackdoor backdoor;

    /**
     * Relative path, resolved against the JVM's working directory.
     */
    final private static File defaultArtifactDir() {
        return new File("target/webdriverTests");
    }

    /**
     * Any null argument fails at construction with a NullPointerException naming it.
     */
    protected TestDebuggingRule(@Nonnull final WebDriver webdriver, @Nonnull final ServiceDeskBackdoor backdoor, @Nonnull final File artifactDir) {
        this.webdriver = Preconditions.checkNotNull(webdriver, "webDriver");
        this.backdoor = Preconditions.checkNotNull(backdoor, "backdoor");
        this.artifactDir = Preconditions.checkNotNull(artifactDir, "artifactDir");
    }

    /**
     * Injected constructor, which uses the default artifact directory.
     */
    @Inject
    public TestDebuggingRule(@Nonnull final WebDriver webDriverDebug, @Nonnull final ServiceDeskBackdoor backdoor) {
        this(webDriverDebug, backdoor, defaultArtifactDir());
    }

    @Override
    protected void starting(@Nonnull Description description)
    {
        File dir = getTargetDir(description);
        if (!dir.exists())
        {
            // mkdirs is called only when the directory is missing; if it returns false, an
            // IllegalStateException stops the test from starting.
            Preconditions.checkState(dir.mkdirs(), "Unable to create ajax logging output directory " + dir.getAbsolutePath());
        }
    }

    @Override
    public void failed(@Nonnull final Throwable e, @Nonnull final Description description)
    {
        final File testHistory = getTargetFile(description, "test-history ", "txt");
        final File dumpFile = getTargetFile(description, "ajax", "txt");
        final File logFile = getTargetFile(description, "jiralog", "txt");
        final File jsErrorsFile = getTargetFile(description, "js-error-log", "txt");

        final JavascriptExecutor js = ((JavascriptExecutor) webdriver);
        // The && chain stops at the first missing object, so when the page has no ServiceDesk
        // AjaxLog the result is not a log.
        final String detailedAjaxLog = (String) js.executeScript("return window.ServiceDesk" +
                " && window.ServiceDesk.AjaxLog && window.ServiceDesk.AjaxLog.get()");

        // dumpLogTo reports write errors as false instead of throwing, so one failed write does
        // not prevent the later dumps.
        dumpLogTo(jsErrorsFile, getErrorLog());
        dumpLogTo(dumpFile, detailedAjaxLog);
        dumpLogTo(testHistory, TestOrderLogger.getTests().mkString("\n"));
        dumpLogTo(logFile, backdoor.jiraLogClient().tail(800));
    }

    /**
     * Overwrites the file with the text and returns true, or returns false on an IOException;
     * commons-io writes nothing for null text.
     */
    public boolean dumpLogTo(@Nonnull final File dumpFile, final String text)
    {
        Preconditions.checkNotNull(dumpFile, "dumpFile");
        FileWriter fileWriter = null;
        try
        {
            fileWriter = new FileWriter(dumpFile);
            IOUtils.write(text, fileWriter);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            // closeQuietly tolerates the null writer left when the FileWriter constructor itself
            // failed.
            IOUtils.closeQuietly(fileWriter);
        }
    }

    /**
     * Return any severe entries in the browser error log.
     *
     * @return the log as a string, may be empty, never null
     */
    private String getErrorLog()
    {
        // Reads the "browser" log type, which the driver must support.
        final LogEntries browserLogs = webdriver.manage().logs().get("browser");
        final List<LogEntry> all = browserLogs.getAll();

        List<String> logEntries = new ArrayList<String>();

        for (LogEntry logEntry : all)
        {
            // Keeps only SEVERE entries, each formatted as "timestamp : message", and joins them
            // with newlines, which gives an empty string when there are none.
            if (logEntry.getLevel() == Level.SEVERE)
            {
                logEntries.add(logEntry.getTimestamp() + " : " + logEntry.getMessage());
            }
        }
        return StringUtils.join(logEntries, "\n");
    }

    private File getTargetDir(final Description description) {
        return new File(artifactDir, description.getClassName());
    }

    private File getTargetFile(final Description description, final String suffix, final String extension) {
        // For method testFoo and suffix "ajax", tries testFoo-ajax.txt, then testFoo-ajax-1.txt,
        // testFoo-ajax-2.txt and so on, until a name that does not exist yet is found.
        File file = new File(getTargetDir(description), description.getMethodName() + "-" + suffix + "." + extension);
        int fileNum = 1;
        while (file.exists()) {
            file = new File(getTargetDir(description), description.getMethodName() + "-" + suffix + "-" + fileNum++ + "." + extension);
        }
        return file;
    }
}

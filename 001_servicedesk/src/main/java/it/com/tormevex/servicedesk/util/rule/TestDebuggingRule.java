/*
 * JUnit TestWatcher that writes diagnostic files for a test when it fails: the JIRA trace log,
 * severe browser console entries, the ServiceDesk JS error and AJAX logs read by running scripts
 * through WebDriver, and the tail of the Jira log fetched through the backdoor. Before each test,
 * starting creates a directory named after the test class under the artifact directory. When the
 * test fails, each file is named after the test method plus a suffix, and gets a number when that
 * name is taken, so earlier dumps are kept.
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
import org.openqa.selenium.logging.LogType;

/**
 * Service desk debugging rule.
 * Will dump all useful debugging stuffs to the target folder after test failing.
 *
 */
public class TestDebuggingRule extends TestWatcher {
    /**
     * Root folder for the dumps; each test class gets its own subdirectory here, built by
     * getTargetDir.
     */
    private final File artifactDir;
    private final WebDriver webdriver;
    private final ServiceDeskBackdoor backdoor;

    private static File defaultArtifactDir() {
        return new File("target/webdriverTests");
    }

    /**
     * Subclasses can choose another artifact directory; each argument throws NullPointerException
     * when null.
     */
    protected TestDebuggingRule(@Nonnull final WebDriver webdriver, @Nonnull final ServiceDeskBackdoor backdoor, @Nonnull final File artifactDir) {
        this.webdriver = Preconditions.checkNotNull(webdriver, "webDriver");
        this.backdoor = Preconditions.checkNotNull(backdoor, "backdoor");
        this.artifactDir = Preconditions.checkNotNull(artifactDir, "artifactDir");
    }

    @Inject
    public TestDebuggingRule(@Nonnull final WebDriver webDriverDebug, @Nonnull final ServiceDeskBackdoor backdoor) {
        // The default directory "target/webdriverTests" is relative to the working directory.
        this(webDriverDebug, backdoor, defaultArtifactDir());
    }

    protected void starting(@Nonnull final Description description) {
        final File dir = getTargetDir(description);
        // The exists check is needed because mkdirs returns false for a directory that is already
        // there, which would trip checkState; a real creation failure raises
        // IllegalStateException.
        if (!dir.exists()) {
            Preconditions.checkState(dir.mkdirs(), "Unable to create ajax logging output directory " + dir.getAbsolutePath());
        }
    }

    @Override
    public void failed(@Nonnull final Throwable e, @Nonnull final Description description) {
        // Example: for method "testFoo" the AJAX dump becomes "testFoo-ajax.txt" inside the class
        // directory.
        final File traceLog = getTargetFile(description, "trace-log", "txt");
        final File dumpFile = getTargetFile(description, "ajax", "txt");
        final File logFile = getTargetFile(description, "jiralog", "txt");
        final File jsErrorsFile = getTargetFile(description, "js-error-log", "txt");
        final File jsDetailedErrorsFile = getTargetFile(description, "js-detailed-error-log", "txt");

        // The cast assumes the WebDriver can run scripts; both page logs and the trace log are
        // read through it.
        final JavascriptExecutor js = (JavascriptExecutor) webdriver;

        // If window.ServiceDesk or its log object is undefined, the && chain returns undefined,
        // which WebDriver hands back as null. So the value passed to dumpLogTo may be null.
        final String detailedAjaxLog = (String)js.executeScript("return window.ServiceDesk && window.ServiceDesk.AjaxLog && window.ServiceDesk.AjaxLog.get();");
        final String detailedJsErrorLog = (String)js.executeScript("return window.ServiceDesk && window.ServiceDesk.JSErrorLog && window.ServiceDesk.JSErrorLog.get();");

        dumpLogTo(traceLog, getTraceLog());

        dumpLogTo(jsErrorsFile, getErrorLog());
        dumpLogTo(jsDetailedErrorsFile, detailedJsErrorLog);

        dumpLogTo(dumpFile, detailedAjaxLog);

        // Ensure that you pass a number large enough such that it includes all of the backdoor calls made by the test.
        dumpLogTo(logFile, backdoor.jiraLogClient().tail(800));
    }

    /**
     * Returns false on an IOException instead of throwing, so one failed write does not stop the
     * other dumps in failed. closeQuietly in the finally block closes the writer after an error
     * too, and is given null when the FileWriter could not be opened.
     */
    public boolean dumpLogTo(@Nonnull final File dumpFile, final String text) {
        Preconditions.checkNotNull(dumpFile, "dumpFile");
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(dumpFile);
            IOUtils.write(text, fileWriter);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(fileWriter);
        }
    }

    private String getErrorLog() {
        // Reads the BROWSER log type from the driver's log store.
        LogEntries browserLogs = webdriver.manage().logs().get(LogType.BROWSER);

        List<LogEntry> all = browserLogs.getAll();
        List<String> logEntries = new ArrayList<>();
        for (LogEntry logEntry : all) {
            // Only SEVERE entries are kept, each written as "timestamp : message". Lines are
            // joined with newlines, giving an empty string when there are none.
            if (logEntry.getLevel() == Level.SEVERE) {
                logEntries.add(logEntry.getTimestamp() + " : " +logEntry.getMessage());
            }
        }
        return StringUtils.join(logEntries, "\n");
    }

    private String getTraceLog() {
        final JavascriptExecutor js = (JavascriptExecutor) webdriver;
        // The same && guard as the ServiceDesk scripts, so a page without JIRA.trace yields null
        // rather than a script error.
        return (String)js.executeScript("return window.JIRA && window.JIRA.trace && window.JIRA.trace.log && window.JIRA.trace.log()");
    }

    private File getTargetDir(final Description description) {
        return new File(artifactDir, description.getClassName());
    }

    private File getTargetFile(final Description description, final String suffix, final String extension) {
        File file = new File(getTargetDir(description), description.getMethodName() + "-" + suffix+"." + extension);
        // Example: if "testFoo-ajax.txt" exists, it tries "testFoo-ajax-1.txt", then
        // "testFoo-ajax-2.txt", stopping at the first free name.
        for (int fileNum = 1; file.exists(); fileNum++) {
            file = new File(getTargetDir(description), description.getMethodName() + "-" + suffix + "-" + fileNum + "." + extension);
        }
        return file;
    }
}

/*
 * JUnit TestWatcher that drives a TestRecorder around each test. starting creates a directory
 * named after the test class under target/webdriverTests and starts a recording named after the
 * test method. failed stops the recording, while succeeded and skipped cancel it.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.google.common.base.Preconditions;

import it.com.tormevex.servicedesk.util.TestRecorder;

import java.io.File;

import javax.annotation.Nonnull;

import org.junit.rules.TestWatcher;
import org.junit.runner.Description;

public class TestRecorderRule extends TestWatcher {
    private final File artifactDir;
    /**
     * One recorder per rule instance, reused for every test the rule watches.
     */
    private final TestRecorder testRecorder = new TestRecorder();

    private static File defaultArtifactDir() {
        return new File("target/webdriverTests");
    }

    public TestRecorderRule() {
        this.artifactDir = defaultArtifactDir();
    }

    @Override
    protected void succeeded(final Description description) {
        testRecorder.cancelRecording();
    }

    @Override
    protected void failed(final Throwable e, final Description description) {
        testRecorder.stopRecording();
    }

    @Override
    protected void skipped(final org.junit.AssumptionViolatedException e, final Description description) {
        testRecorder.cancelRecording();
    }

    protected void starting(@Nonnull final Description description) {
        final File dir = getTargetDir(description);
        if (!dir.exists()) {
            // The exists check avoids failing on mkdirs returning false for an existing directory;
            // a real failure throws IllegalStateException before recording starts.
            Preconditions.checkState(dir.mkdirs(), "Unable to create directory for screen recording " + dir.getAbsolutePath());
        }

        // Recording starts only after the target directory exists.
        testRecorder.startRecording(getTargetDir(description), description.getMethodName());
    }

    private File getTargetDir(final Description description) {
        return new File(artifactDir, description.getClassName());
    }
}

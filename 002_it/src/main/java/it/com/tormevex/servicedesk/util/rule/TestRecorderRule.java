/*
 * Screen-records each test. starting creates target/webdriverTests/<test class name> and starts
 * recording under the test method's name. Afterwards, a failure calls stopRecording, while success
 * or a skip calls cancelRecording.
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

    private static File defaultArtifactDir() {
        return new File("target/webdriverTests");
    }

    public TestRecorderRule() {
        this.artifactDir = defaultArtifactDir();
    }

    /**
     * One recorder per rule instance is shared between starting and the finishing callbacks, so
     * each rule instance handles one test at a time.
     */
    private final TestRecorder testRecorder = new TestRecorder();

    @Override
    protected void succeeded(Description description) {
        testRecorder.cancelRecording();
    }
    @Override
    protected void failed(Throwable e, Description description) {
        testRecorder.stopRecording();
    }

    /**
     * JUnit calls this when an assumption fails, and the recording is cancelled just as on
     * success.
     */
    @Override
    protected void skipped(org.junit.internal.AssumptionViolatedException e, Description description) {
        testRecorder.cancelRecording();
    }

    @Override
    protected void starting(@Nonnull Description description) {
        File dir = getTargetDir(description);
        if (!dir.exists()) {
            // The directory is created only if missing, and if mkdirs returns false the test stops
            // before recording starts.
            Preconditions.checkState(dir.mkdirs(), "Unable to create directory for screen recording " + dir.getAbsolutePath());
        }

        testRecorder.startRecording(getTargetDir(description), description.getMethodName());
    }

    private File getTargetDir(Description description) {
        return new File(artifactDir, description.getClassName());
    }
}

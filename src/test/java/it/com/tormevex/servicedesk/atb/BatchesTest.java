/*
 * Runs a real data-restore batch through JUnitCore and reads the per-class time report it leaves.
 * It also checks that the two scanners split the fixture classes by whether they restore data.
 * Finally, it checks that a weight recorded in test_weight.json wins over the calculator's own
 * estimate. The weight file is reached by swapping the thread's context class loader only while
 * the calculator is built.
 */
package it.com.tormevex.servicedesk.atb;

import it.com.tormevex.servicedesk.atb.fixture.RestoringCase;
import it.com.tormevex.servicedesk.atb.fixture.ScalaCase;
import it.com.tormevex.servicedesk.atb.fixture.SetupCase;
import it.com.tormevex.servicedesk.atb.fixture.StatelessCase;
import it.com.tormevex.servicedesk.atb.testscanner.DataRestoreTestScanner;
import it.com.tormevex.servicedesk.atb.testscanner.NoDataRestoreTestScanner;
import it.com.tormevex.servicedesk.atb.testscanner.ServiceDeskTestWeightCalculator;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import com.google.gson.Gson;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import static org.junit.Assert.*;

/** The test batches: which classes a batch takes (scanners, weights) and the time report it writes. */
public class BatchesTest
{
    /**
     * Package of the fixture classes. With the pattern .+Case, the four Case classes named in the
     * assertions are split between the two scanners.
     */
    private static final String[] FIXTURES = {"it.com.tormevex.servicedesk.atb.fixture"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aDataRestoreBatchRunsTheDataRestoreClassesAndWritesTheTimeOfEach() throws Exception
    {
        // The runner writes the report under target/test-time-report, named after the batch class
        // with a _test_time_batch1.json suffix. Deleting it first makes the read below see only
        // this run's file.
        File report = new File("target/test-time-report/" + DataRestoreFixtureBatch.class.getName() + "_test_time_batch1.json");
        report.delete();

        Result result = JUnitCore.runClasses(DataRestoreFixtureBatch.class);

        assertTrue(result.getFailures().toString(), result.wasSuccessful());
        // Two tests ran, both from the data-restore classes. The report's keys are the class names
        // of those classes.
        assertEquals(2, result.getRunCount());
        Map<?, ?> times = new Gson().fromJson(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8), Map.class);
        assertEquals(new HashSet<>(Arrays.asList(RestoringCase.class.getName(), ScalaCase.class.getName())), times.keySet());
    }

    @Test
    public void theScannersSplitTheClassesByWhetherTheyRestoreData()
    {
        // The lists are compared in order, so each scanner must return its classes in exactly this
        // order.
        assertEquals(Arrays.asList(RestoringCase.class, ScalaCase.class), new DataRestoreTestScanner().scanTests(FIXTURES, ".+Case", new String[0]));
        assertEquals(Arrays.asList(SetupCase.class, StatelessCase.class), new NoDataRestoreTestScanner().scanTests(FIXTURES, ".+Case", new String[0]));
    }

    @Test
    public void aRecordedWeightWinsElseEachTestWeighsByWhetherItsClassRestoresData() throws Exception
    {
        File weights = folder.newFile();
        // The file records weight 7 for RestoringCase only, so the other classes fall back to the
        // calculated weight.
        Files.write(weights.toPath(), ("{\"" + RestoringCase.class.getName() + "\": 7}").getBytes(StandardCharsets.UTF_8));
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The calculator finds test_weight.json through the context class loader. This loader
        // answers that one name with the temporary file and passes every other lookup to the
        // previous loader.
        thread.setContextClassLoader(new ClassLoader(previous)
        {
            @Override
            public URL getResource(String name)
            {
                return name.equals("test_weight.json") ? url(weights) : super.getResource(name);
            }
        });
        ServiceDeskTestWeightCalculator calculator;
        // The loader is swapped only around the constructor, so the weights must be read there. It
        // is put back in finally so that a failure does not leave it on the thread.
        try
        {
            calculator = new ServiceDeskTestWeightCalculator();
        }
        finally
        {
            thread.setContextClassLoader(previous);
        }
        assertEquals(7, calculator.calculateTestWeight(RestoringCase.class));
        // With no recorded weight, StatelessCase is expected at 2 × 3 500 = 7 000 and ScalaCase at
        // 20 000.
        assertEquals(2 * 3_500, calculator.calculateTestWeight(StatelessCase.class));
        assertEquals(20_000, calculator.calculateTestWeight(ScalaCase.class));
    }

    /**
     * getResource declares no checked exception, so a MalformedURLException from toURL is rethrown
     * unchecked.
     */
    private static URL url(File file)
    {
        try
        {
            return file.toURI().toURL();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}

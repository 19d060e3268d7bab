/*
 * Checks that a CSV export of all fields for service desk issues has no values in the three SLA
 * columns. Each test creates issues, downloads the export as the project admin over REST, and
 * parses it with extractFields into one map per data row, holding only the listed columns that
 * have a non-blank value. The class rules restore an empty data set and enable a feature flag. The
 * fixtures create the admin and the project, and setUp turns on the CSV export dark feature and
 * builds the client before any request is sent.
 */
package it.com.tormevex.servicedesk.rest.export;

import com.atlassian.fugue.Option;
import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;
import com.mindprod.csv.CSVReader;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RestClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

public class CsvExportTest extends BaseServiceDeskIntegrationTest
{
    /**
     * Column headers to look up in the export header; extractFields sorts a copy of this array, so
     * the order here does not matter.
     */
    private static final String[] FIELDS = new String[]{"Custom field (Time to resolution)", "Custom field (Time to first response)", "Custom field (Time waiting for support)"};
    /**
     * Issues created by the test, and the number of data rows the parsed export must have.
     */
    private static final int NUM_ISSUES = 3;

    private static final TestKitLocalEnvironmentData testData = new TestKitLocalEnvironmentData();

    /**
     * The restore rule is the outer rule, so the empty data set is restored before the feature
     * flag rule runs inside it.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS())));

    /**
     * Declared before testProject because that field's initializer passes this fixture in, and
     * field initializers run in textual order.
     */
    @Fixture
    private UserFixture projectAdmin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(projectAdmin).withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT).build();

    private RestClient csvClient;

    @Before
    public void setUp()
    {
        // The dark feature is enabled before each test, before the export URL is requested.
        backdoor.darkFeatures().enableForSite("jira.export.csv.enabled");
        final String baseUrl = testData.getBaseUrl().toExternalForm();
        csvClient = new RestClient(baseUrl, "/sr/");
    }

    /**
     * Creates NUM_ISSUES issues and exports with an empty JQL query. It expects one parsed map per
     * issue, and each map must be empty because no SLA column held a non-blank value.
     */
    @Test
    public void slaFieldsNotIncludedInExport()
    {
        IntStream.rangeClosed(1, NUM_ISSUES).forEach(i -> backdoor.issues().createIssue(testProject.get().getProjectKey(), "Issue " + i));

        final List<Map<String, List<String>>> lines = extractFields(getCsvExportAllFieldsForJql(""), FIELDS);

        Assert.assertThat(lines, Matchers.hasSize(NUM_ISSUES));
        lines.forEach(line -> Assert.assertThat(line.entrySet(), Matchers.hasSize(0)));
    }

    private String getCsvExportAllFieldsForJql(final String jql)
    {
        return getExportRequestForJql("searchrequest-csv-all-fields", jql);
    }

    private String getExportRequestForJql(final String type, final String jql)
    {
        // The one-argument encode turns spaces into '+', which are then rewritten as %20; an empty
        // JQL becomes an empty jqlQuery parameter. A failed request becomes an AssertionError.
        return csvClient.as(projectAdmin.get().getUsername(), Option.some(projectAdmin.get().getPassword()))
                .getString("jira.issueviews:" + type + "/temp/SearchRequest.csv?jqlQuery=" + URLEncoder.encode(jql).replace("+", "%20"))
                .getOrThrow(() -> new AssertionError("Could not get CSV"));
    }

    /**
     * Returns one map per data row, from field name to that row's non-blank values in the matching
     * columns. A field is left out of a row's map when all its values are blank. Each row must
     * have at least as many cells as the header.
     */
    private List<Map<String, List<String>>> extractFields(final String csv, final String... givenFields)
    {
        try
        {
            LinkedList<Map<String, List<String>>> ret = new LinkedList<>();
            // Sorted copy, because binarySearch below needs a sorted array, and sorting the
            // varargs array in place would reorder the caller's array.
            final String[] fields = Arrays.copyOf(givenFields, givenFields.length);
            Arrays.sort(fields);

            final CSVReader csvReader = new CSVReader(new StringReader(csv), ',', '"', true, true);

            final String[] header = csvReader.getAllFieldsInLine();

            final Map<String, List<Integer>> columnIndices = new HashMap<String, List<Integer>>();
            for (int i = 0; i < header.length; i++)
            {
                final String fieldName = header[i];
                // A header name can repeat, so every column index for it is kept. For example,
                // header [Summary, X, X] maps X to [1, 2].
                if (Arrays.binarySearch(fields, fieldName) >= 0)
                {
                    List<Integer> indices = columnIndices.computeIfAbsent(fieldName, f -> new LinkedList<>());
                    indices.add(i);
                }
            }
            try
            {
                // Reads rows until the reader signals the end of input with EOFException, which is
                // caught below to return the rows collected so far.
                while (true)
                {
                    final String[] data = csvReader.getAllFieldsInLine();
                    HashMap<String, List<String>> map = new HashMap<>();
                    // The map is added before it is filled, so a row with no matching values still
                    // adds an empty map; the test relies on this to count rows.
                    ret.add(map);
                    for (Map.Entry<String, List<Integer>> indices : columnIndices.entrySet())
                    {
                        // For X mapped to [1, 2] and the row [Issue 1, "", 5h], the blank cell is
                        // dropped and X maps to [5h].
                        final List<String> values = indices.getValue().stream()
                                .map(i -> data[i])
                                .filter(StringUtils::isNotBlank)
                                .collect(Collectors.toList());
                        if (!values.isEmpty())
                        {
                            map.put(indices.getKey(), values);
                        }
                    }
                }
            }
            catch (EOFException e)
            {
                return ret;
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}

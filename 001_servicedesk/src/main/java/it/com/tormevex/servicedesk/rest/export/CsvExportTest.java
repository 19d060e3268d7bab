/*
 * Checks that the CSV "all fields" issue export leaves the SLA custom field columns empty. Before
 * each test a site-wide dark feature is enabled and a REST client is built for the base URL. The
 * test then creates issues in a fixture project owned by the project admin and downloads the
 * export for an empty JQL query. extractFields turns the CSV into one map per data row, keeping
 * only the non-blank values of the watched columns.
 */
package it.com.tormevex.servicedesk.rest.export;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.mindprod.csv.CSVReader;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RestClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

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
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
@Category (CanAffectOtherTests.class)
public class CsvExportTest extends BaseServiceDeskIntegrationTest {
    // Exact CSV header titles of the three SLA columns that must carry no values in the export.
    private static final String[] FIELDS = {"Custom field (Time to resolution)", "Custom field (Time to first response)", "Custom field (Time waiting for support)"};
    private static final int NUM_ISSUES = 3;

    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Fixture
    private UserFixture projectAdmin = UserFixture.createUser().build();
    @Fixture private SDProjectFixture testProject = SDProjectFixture.createProject(projectAdmin)
            .withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT).build();

    private RestClient csvClient;

    @Before
    public void setUp() {
        // Enabled before every test, so the export endpoint answers for each test method.
        backdoor.darkFeatures().enableForSite("jira.export.csv.enabled");
        csvClient = new RestClient(baseUrl(), "/sr/");
    }

    @Test
    public void slaFieldsNotIncludedInExport() {
        // Creates issues 1 to NUM_ISSUES inclusive, so three issues for a value of 3.
        IntStream.rangeClosed(1, NUM_ISSUES).forEach(i -> backdoor.issues().createIssue(testProject.get().getProjectKey(), "Issue " + i));

        // An empty JQL query matches every issue, and the restored SuperEmptyDataSet leaves only
        // the issues created above.
        final List<Map<String, List<String>>> lines = extractFields(getCsvExportAllFieldsForJql(""), FIELDS);

        // One map per data row, so the row count equals the number of created issues.
        Assert.assertThat(lines, Matchers.hasSize(NUM_ISSUES));
        // A map is empty when none of the watched columns is present or all of them are blank in
        // that row.
        lines.forEach(line -> Assert.assertThat(line.entrySet(), Matchers.hasSize(0)));
    }

    private String getCsvExportAllFieldsForJql(String jql) {
        return getExportRequestForJql("searchrequest-csv-all-fields", jql);
    }

    // URLEncoder turns spaces into "+", which is then rewritten to "%20". A missing response fails
    // the test with an AssertionError.
    private String getExportRequestForJql(String type, String jql) {
        return csvClient.as(projectAdmin.get().getUsername(), Option.some(projectAdmin.get().getPassword()))
                .getString("jira.issueviews:" + type + "/temp/SearchRequest.csv?jqlQuery=" + URLEncoder.encode(jql).replace("+", "%20"))
                .getOrThrow(() -> new AssertionError("Could not get CSV"));
    }

    // Returns one map per data row, in file order. Each map goes from a watched header title to
    // its non-blank cell values.
    private List<Map<String, List<String>>> extractFields(String csv, String... givenFields) {
        try {
            final LinkedList<Map<String, List<String>>> ret = new LinkedList<>();
            // Arrays.binarySearch below needs a sorted array, so the caller's array is copied and
            // the copy is sorted in place.
            final String[] fields = Arrays.copyOf(givenFields, givenFields.length);
            Arrays.sort(fields);

            final CSVReader csvReader = new CSVReader(new StringReader(csv), ',', '"', true, true);

            // The first line is the header row, and each column index is matched against its
            // title.
            final String[] header = csvReader.getAllFieldsInLine();
            final Map<String, List<Integer>> columnIndices = new HashMap<>();

            for (int i = 0; i < header.length; i++) {
                String fieldName = header[i];
                if (Arrays.binarySearch(fields, fieldName) >= 0) {
                    // A title that repeats in the header collects every column index. For example,
                    // "X" at columns 3 and 7 gives [3, 7].
                    List<Integer> indices = columnIndices.computeIfAbsent(fieldName, f -> new LinkedList<>());
                    indices.add(i);
                }
            }

            // Read data rows until the reader signals the end of the CSV
            while (true) {
                try {
                    final String[] data = csvReader.getAllFieldsInLine();
                    Map<String, List<String>> map = new HashMap<>();
                    // The map is added before it is filled, so a row with no non-blank watched
                    // values still counts as an empty map.
                    ret.add(map);
                    for (Map.Entry<String, List<Integer>> indices : columnIndices.entrySet()) {
                        // Blank cells are dropped, so a column whose values are all blank gets no
                        // key at all.
                        List<String> values = indices.getValue().stream().map(i -> data[i]).filter(StringUtils::isNotBlank).collect(Collectors.toList());
                        if (!values.isEmpty()) {
                            map.put(indices.getKey(), values);
                        }
                    }
                } catch (EOFException e) {
                    // The reader throws EOFException once no lines remain, and this is the loop's
                    // only exit.
                    break;
                }
            }
            return ret;
        } catch (IOException e) {
            // Checked read errors are rethrown unchecked, so the test fails with the cause
            // attached.
            throw new RuntimeException(e);
        }
    }
}

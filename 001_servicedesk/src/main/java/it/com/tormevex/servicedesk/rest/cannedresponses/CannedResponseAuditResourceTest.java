/*
 * Integration tests for the canned-response audit REST resource. They check which roles may read a
 * canned response's audit log, which events and field changes it records after create, update,
 * soft delete and hard delete, and that only the Jira admin may run cleanup. Each test builds on
 * the agent-created cannedResponse1 fixture. Helpers change that response through the template
 * client as the project admin, then read the log through the audit client as a chosen user and
 * compare entries as AuditData values. After each test the cleanup client runs as the global
 * admin, and every test sets its client's user before calling it, because the static clients are
 * shared.
 */
package it.com.tormevex.servicedesk.rest.cannedresponses;

import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseAuditResourceClient;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseCleanupResourceClient;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponsesTemplateResourceClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseUpdateRequest;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.audit.CannedResponseAuditDataResponse;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.audit.CannedResponseAuditListResponse;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.audit.CannedResponseAuditResponse;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static com.atlassian.servicedesk.test.data.model.UserRole.JIRA_ADMIN;
import static com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture.createCannedResponse;
import static com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture.createProject;
import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static io.atlassian.fugue.hamcrest.EitherMatchers.isRight;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.collection.IsArrayContainingInOrder.arrayContaining;
import static org.hamcrest.collection.IsIterableContainingInAnyOrder.containsInAnyOrder;
import static org.hamcrest.collection.IsIterableContainingInOrder.contains;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CannedResponseAuditResourceTest extends BaseServiceDeskIntegrationTest {
    /**
     * Switches on the canned responses feature flag for the whole class through the async upgrade
     * task rule, before any test in this class runs.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(),
            Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES()));

    /**
     * The user and project fixtures are static, so they belong to the class as a whole; only the
     * canned response fixture below is an instance field.
     */
    @Fixture
    private static final UserFixture globalAdmin = createUser().build();
    @Fixture
    private static final UserFixture project1Admin = createUser().build();
    @Fixture
    private static final UserFixture project1Agent = createUser().build();
    @Fixture
    private static final UserFixture project1Customer = createUser().build();
    /**
     * The project admin holds both ADMIN and AGENT, while project1Agent is only an agent; the
     * tests rely on this split for their permission checks.
     */
    @Fixture
    private static final SDProjectFixture project1 = createProject(project1Admin)
            .withUser(globalAdmin, JIRA_ADMIN)
            .withUser(project1Admin, ADMIN, AGENT)
            .withUser(project1Agent, AGENT)
            .withUser(project1Customer, CUSTOMER)
            .build();

    /**
     * Created by the agent, so the first initiator in every audit log is expected to be the
     * agent's display name. The .enabled() call makes the expected ENABLED value "true".
     */
    @Fixture
    private CannedResponseFixture cannedResponse1 = createCannedResponse(project1)
            .withCreator(project1Agent)
            .withTitle("simple")
            .withText("simple canned response")
            .enabled()
            .build();

    /**
     * The three REST clients are static and are built once in setUpClass; each test sets the
     * acting user with asUser or executeAsUser before it calls them.
     */
    private static CannedResponseAuditResourceClient auditResourceClient;
    private static CannedResponsesTemplateResourceClient templatesResourceClient;
    private static CannedResponseCleanupResourceClient cleanupResourceClient;

    @BeforeClass
    public static void setUpClass() throws Exception {
        // All three clients are built from the same environmentData().
        templatesResourceClient = new CannedResponsesTemplateResourceClient(environmentData());
        auditResourceClient = new CannedResponseAuditResourceClient(environmentData());
        cleanupResourceClient = new CannedResponseCleanupResourceClient(environmentData());
    }

    /**
     * Runs the audit cleanup as the global admin, the only role that
     * jira_admin_only_allowed_execute_audit_cleanup_tasks shows may call the cleanup endpoints.
     */
    @After
    public void tearDown() {
        cleanupResourceClient.asUser(globalAdmin.get());
        cleanupResourceClient.deleteAuditDataOnly(0);
    }

    @Test
    public void project_admin_can_retrieve_audit_data() {
        testAbleToSeeAuditLog(project1Admin, "A NEW PROJECT TITLE");
    }

    @Test
    public void jira_admin_without_project_access_can_retrieve_audit_data() {
        testAbleToSeeAuditLog(globalAdmin, "A NEW GLOBAL TITLE");
    }

    /**
     * An agent, even one who created the response, gets a 401 with the view-permission reason key.
     */
    @Test
    public void agent_can_not_retrieve_audit_data() {
        auditResourceClient.asUser(project1Agent.get());

        ErrorCollectionResponse error = auditResourceClient.getAuditLogExpectingError(cannedResponse1.get().getId(), 401);

        assertThat("Agent has not permission", error.getReasonKey(), is("sd.cannedresponses.audit.no.permission.view"));
    }

    @Test
    public void project_admin_access_can_retrieve_audit_data_when_soft_deleted() {
        testAbleToSeeAuditLogAfterSoftDelete(project1Admin);
    }

    @Test
    public void jira_admin_without_project_access_can_retrieve_audit_data_when_soft_deleted() {
        testAbleToSeeAuditLogAfterSoftDelete(globalAdmin);
    }

    /**
     * After a hard delete the Jira admin can still read the log, which now ends in DELETE instead
     * of UPDATE.
     */
    @Test
    public void jira_admin_without_project_access_can_retrieve_audit_data_when_hard_deleted() {
        delete(project1.get().getProjectKey(), cannedResponse1.get().getId(), true);

        auditResourceClient.asUser(globalAdmin.get());
        CannedResponseAuditListResponse auditLog = auditResourceClient.getAuditLog(cannedResponse1.get().getId());

        assertThat("Audit Log contains 2 items with a CREATE then DELETE event",
                extractActionNames(auditLog), arrayContaining("CREATE", "DELETE"));

        // Every entry's id is null after a hard delete, so the set built from them holds a single
        // null element.
        assertThat("The audit log contains no canned response id as been deleted",
                extractUniqueCannedResponseIds(auditLog), contains(nullValue()));

        // The second initiator is the project admin because the delete helper always runs as that
        // user.
        assertThat("The audit log events were made by agent to create and the project admin updated",
                extractEventInitiators(auditLog), arrayContaining(project1Agent.get().getDisplayName(), project1Admin.get().getDisplayName()));

        // Index 0 is the CREATE entry and index 1 the DELETE entry, matching the order asserted
        // above.
        List<CannedResponseAuditDataResponse> createData = extractAuditLogData(auditLog, 0);
        List<CannedResponseAuditDataResponse> deleteData = extractAuditLogData(auditLog, 1);

        assertThat("Audit Log create data covers all expected fields", convertCannedResponseAuditDataResponse(createData),
                containsInAnyOrder(getAuditDataForFixture(cannedResponse1)));
        // The delete entry mirrors the create entry: each of the four fields goes from its fixture
        // value to null.
        assertThat("Audit Log update data covers only expected field", convertCannedResponseAuditDataResponse(deleteData),
                containsInAnyOrder(getDeleteAuditDataForFixture(cannedResponse1)));
    }

    /**
     * The project admin can read the log after a soft delete but gets a 401 once the response is
     * hard deleted, unlike the Jira admin above.
     */
    @Test
    public void project_admin_can_not_retrieve_audit_data_when_hard_deleted() {
        delete(project1.get().getProjectKey(), cannedResponse1.get().getId(), true);

        auditResourceClient.asUser(project1Admin.get());
        ErrorCollectionResponse error = auditResourceClient.getAuditLogExpectingError(cannedResponse1.get().getId(), 401);

        assertThat("Project Admin has not permission after hard deleted", error.getReasonKey(), is("sd.cannedresponses.audit.no.permission.view"));
    }

    @Test
    public void jira_admin_only_allowed_execute_audit_cleanup_tasks() {
        //JIRA admin is allowed delete audit log
        cleanupResourceClient.asUser(globalAdmin.get());
        // The three cleanup calls have to succeed for the global admin before the client switches
        // to the project admin below.
        cleanupResourceClient.deleteAuditDataOnly(10);

        //JIRA admin is allowed delete usage log
        cleanupResourceClient.deleteUsageDataOnly(10);

        //JIRA admin is allowed delete all audit log and usage log
        cleanupResourceClient.deleteAllAuditDataAndUsages(10);

        //Project admin is not allowed to cleanup any data
        cleanupResourceClient.asUser(project1Admin.get());
        // Each of the three cleanup operations fails for the project admin with the same 401 and
        // the same cleanup reason key.
        ErrorCollectionResponse errorData = cleanupResourceClient.deleteAuditDataOnlyExpectingError(10, 401);

        assertThat("Project Admin is not allowed to cleanup any audit data",
                errorData.getReasonKey(), is("sd.cannedresponses.audit.no.permission.cleanup"));

        ErrorCollectionResponse errorUsage = cleanupResourceClient.deleteUsageDataOnlyExpectingError(10, 401);

        assertThat("Project Admin is not allowed to cleanup any usage data",
                errorUsage.getReasonKey(), is("sd.cannedresponses.audit.no.permission.cleanup"));

        ErrorCollectionResponse errorAll = cleanupResourceClient.deleteAllAuditDataAndUsagesExpectingError(10, 401);

        assertThat("Project Admin is not allowed to cleanup all data",
                errorAll.getReasonKey(), is("sd.cannedresponses.audit.no.permission.cleanup"));
    }

    /**
     * Reads the log once as the project admin, wipes audit data as the global admin, then expects
     * a 404 on the second read.
     */
    @Test
    public void no_audit_data_returned_not_found_error() {
        auditResourceClient.asUser(project1Admin.get());
        CannedResponseAuditListResponse auditLog = auditResourceClient.getAuditLog(cannedResponse1.get().getId());

        assertThat("Audit Log contains 1 item with a CREATE",
                extractActionNames(auditLog), arrayContaining("CREATE"));

        // executeAsUser runs the cleanup as the global admin without changing the audit client,
        // which still acts as the project admin. The lambda returns Unit because executeAsUser
        // needs a result.
        cleanupResourceClient.executeAsUser(
                globalAdmin.get().getUsername(),
                globalAdmin.get().getPassword(),
                () -> {
                    cleanupResourceClient.deleteAuditDataOnly(0);
                    return Unit.Unit();
                }
        );

        ErrorCollectionResponse errorAfterCleanup = auditResourceClient.getAuditLogExpectingError(cannedResponse1.get().getId(), 404);

        assertThat("When no audit data, expect a not found error for audit data",
                errorAfterCleanup.getReasonKey(), is("sd.cannedresponses.audit.log.not.found"));
    }

    /**
     * Runs the title update as the project admin, passing the fixture's current text and enabled
     * flag unchanged. The log should then hold exactly one UPDATE entry whose only change is
     * TITLE. It then reads the log as userFixture, so the same update data is checked for each
     * role that can view it.
     */
    private void testAbleToSeeAuditLog(UserFixture userFixture, String newTitle) {
        boolean enabled = cannedResponse1.get().isEnabled();
        updateTitle(project1.get().getProjectKey(), cannedResponse1.get().getId(), newTitle, cannedResponse1.get().getContent().getText(), enabled);

        auditResourceClient.asUser(userFixture.get());
        CannedResponseAuditListResponse auditLog = auditResourceClient.getAuditLog(cannedResponse1.get().getId());

        // arrayContaining checks both count and order, so any extra event such as a second UPDATE
        // fails the test.
        assertThat("Audit Log contains 2 items with a CREATE then UPDATE event",
                extractActionNames(auditLog), arrayContaining("CREATE", "UPDATE"));

        // contains on a set with a single expected element means every entry refers to
        // cannedResponse1's id and to no other response.
        assertThat("The audit log contains only our canned response id",
                extractUniqueCannedResponseIds(auditLog), contains(cannedResponse1.get().getId()));

        assertThat("The audit log events were made by agent to create and the project admin updated",
                extractEventInitiators(auditLog), arrayContaining(project1Agent.get().getDisplayName(), project1Admin.get().getDisplayName()));

        List<CannedResponseAuditDataResponse> createData = extractAuditLogData(auditLog, 0);
        List<CannedResponseAuditDataResponse> updateData = extractAuditLogData(auditLog, 1);

        assertThat("Audit Log create data covers all expected fields", convertCannedResponseAuditDataResponse(createData),
                containsInAnyOrder(getAuditDataForFixture(cannedResponse1)));
        // A single expected item under containsInAnyOrder also means the update entry may list no
        // other field. For the project admin test the expected item is TITLE from the fixture's
        // title to "A NEW PROJECT TITLE".
        assertThat("Audit Log update data covers only expected field", convertCannedResponseAuditDataResponse(updateData),
                containsInAnyOrder(new AuditData("TITLE", cannedResponse1.get().getTitle(), newTitle)));
    }

    /**
     * A soft delete is logged as an UPDATE, not a DELETE, whose only change is SOFT_DELETED going
     * from "false" to "true". The id stays on every entry, unlike after a hard delete.
     */
    private void testAbleToSeeAuditLogAfterSoftDelete(UserFixture userFixture) {
        delete(project1.get().getProjectKey(), cannedResponse1.get().getId(), false);

        auditResourceClient.asUser(userFixture.get());
        CannedResponseAuditListResponse auditLog = auditResourceClient.getAuditLog(cannedResponse1.get().getId());

        assertThat("Audit Log contains 2 items with a CREATE then UPDATE event",
                extractActionNames(auditLog), arrayContaining("CREATE", "UPDATE"));

        assertThat("The audit log contains only our canned response id",
                extractUniqueCannedResponseIds(auditLog), contains(cannedResponse1.get().getId()));

        assertThat("The audit log events were made by agent to create and the project admin updated",
                extractEventInitiators(auditLog), arrayContaining(project1Agent.get().getDisplayName(), project1Admin.get().getDisplayName()));

        List<CannedResponseAuditDataResponse> createData = extractAuditLogData(auditLog, 0);
        List<CannedResponseAuditDataResponse> updateData = extractAuditLogData(auditLog, 1);

        assertThat("Audit Log create data covers all expected fields", convertCannedResponseAuditDataResponse(createData),
                containsInAnyOrder(getAuditDataForFixture(cannedResponse1)));
        assertThat("Audit Log update data covers only expected field", convertCannedResponseAuditDataResponse(updateData),
                contains(new AuditData("SOFT_DELETED", Boolean.FALSE.toString(), Boolean.TRUE.toString())));
    }

    /**
     * Keeps the log's order in the array, so that arrayContaining can check event order.
     */
    private String[] extractActionNames(CannedResponseAuditListResponse responseAuditListResponse) {
        return responseAuditListResponse.getLog().stream()
                .map(CannedResponseAuditResponse::getCannedResponseAuditAction).toArray(String[]::new);
    }

    private String[] extractEventInitiators(CannedResponseAuditListResponse responseAuditListResponse) {
        return responseAuditListResponse.getLog().stream()
                .map(CannedResponseAuditResponse::getEventInitiatorUser).toArray(String[]::new);
    }

    /**
     * Collects into a set, so repeated ids collapse to one element and null ids from a
     * hard-deleted response become a single null.
     */
    private Set<Long> extractUniqueCannedResponseIds(CannedResponseAuditListResponse responseAuditListResponse) {
        return responseAuditListResponse.getLog().stream()
                .map(CannedResponseAuditResponse::getCannedResponseId).collect(Collectors.toSet());
    }

    /**
     * Expected CREATE data: each field has a null from value because nothing existed before. The
     * to values come from the fixture, with booleans as "true"/"false" strings and SOFT_DELETED
     * starting at "false".
     */
    private AuditData[] getAuditDataForFixture(CannedResponseFixture fixture) {
        return new AuditData[]{
                new AuditData("TITLE", null, fixture.get().getTitle()),
                new AuditData("TEXT", null, fixture.get().getContent().getText()),
                new AuditData("ENABLED", null, Boolean.toString(fixture.get().isEnabled())),
                new AuditData("SOFT_DELETED", null, Boolean.FALSE.toString()),
        };
    }

    /**
     * Expected DELETE data: the same four fields as getAuditDataForFixture, with from and to
     * swapped, so each value goes to null.
     */
    private AuditData[] getDeleteAuditDataForFixture(CannedResponseFixture fixture) {
        return new AuditData[]{
                new AuditData("TITLE", fixture.get().getTitle(), null),
                new AuditData("TEXT", fixture.get().getContent().getText(), null),
                new AuditData("ENABLED", Boolean.toString(fixture.get().isEnabled()), null),
                new AuditData("SOFT_DELETED", Boolean.FALSE.toString(), null),
        };
    }

    /**
     * Turns the REST models into AuditData so that the Hamcrest matchers compare entries through
     * AuditData.equals.
     */
    private List<AuditData> convertCannedResponseAuditDataResponse(List<CannedResponseAuditDataResponse> auditDataResponses) {
        return auditDataResponses.stream().map(AuditData::fromCannedResponseAuditDataResponse).collect(Collectors.toList());
    }

    /**
     * Returns the field-change list of the log entry at the given position; the tests use 0 for
     * the creation entry and 1 for the later event.
     */
    private List<CannedResponseAuditDataResponse> extractAuditLogData(CannedResponseAuditListResponse responseAuditListResponse, int index) {
        return responseAuditListResponse.getLog().get(index).getCannedResponseAuditData();
    }

    /**
     * Always runs as the project admin, whatever user the template client had before. The id goes
     * both into the request body and as the separate path argument. The method then asserts that
     * the response echoes the new title and the unchanged enabled flag, so the audit checks start
     * from a known state.
     */
    private void updateTitle(String projectKey, long cannedResponseId, String title, String text, boolean enabled) {
        CannedResponseRestResponse cannedResponseRestResponse = templatesResourceClient.executeAsUser(
                project1Admin.get().getUsername(),
                project1Admin.get().getPassword(),
                () -> templatesResourceClient.updateTemplate(projectKey,
                        new CannedResponseUpdateRequest(cannedResponseId, title, text, enabled), cannedResponseId));

        assertThat("Title is set to what expect", cannedResponseRestResponse.getTitle(), is(title));
        assertThat("Enabled is set to what expect", cannedResponseRestResponse.isEnabled(), is(enabled));
    }

    /**
     * hard chooses a hard delete when true and a soft delete when false. Both run as the project
     * admin and must return Right(Unit); otherwise the test stops before any audit check.
     */
    private void delete(String projectKey, long cannedResponseId, boolean hard) {
        Either<ClientResponse, Unit> clientResponseUnitEither = templatesResourceClient.executeAsUser(
                project1Admin.get().getUsername(),
                project1Admin.get().getPassword(),
                () -> templatesResourceClient.deleteTemplate(projectKey, cannedResponseId, hard));

        assertThat("Right is returned on delete", clientResponseUnitEither, isRight(is(Unit.Unit())));
    }

    /**
     * Value holder for one audited field change, used so expected and actual changes can be
     * compared by value.
     */
    private static class AuditData {

        private final String dataFieldName;
        private final String fromValue;
        private final String toValue;

        AuditData(String dataFieldName, String fromValue, String toValue) {
            this.dataFieldName = dataFieldName;
            this.fromValue = fromValue;
            this.toValue = toValue;
        }

        /**
         * Copies the field name, from value and to value out of a REST audit data model.
         */
        static AuditData fromCannedResponseAuditDataResponse(CannedResponseAuditDataResponse response) {
            return new AuditData(response.getCannedResponseAuditDataField(), response.getFromValue(), response.getToValue());
        }

        /**
         * Two instances are equal when all three parts match, with nulls compared safely through
         * Objects.equals. Null from or to values carry meaning here, so they have to match too.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AuditData auditData = (AuditData) o;
            return Objects.equals(dataFieldName, auditData.dataFieldName) &&
                    Objects.equals(fromValue, auditData.fromValue) &&
                    Objects.equals(toValue, auditData.toValue);
        }

        /**
         * Hashes the same three parts as equals, so equal instances always get the same hash code.
         */
        @Override
        public int hashCode() {
            return Objects.hash(dataFieldName, fromValue, toValue);
        }

        /**
         * Names all three parts, so a failing matcher shows which field or value differed.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("dataFieldName", dataFieldName)
                    .add("fromValue", fromValue)
                    .add("toValue", toValue)
                    .toString();
        }
    }
}

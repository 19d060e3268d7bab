package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.pocketknife.api.commons.error.HttpStatusCode;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.OrganizationSetupBackdoorClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.TestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.issue.organization.CustomerOrganizationRestResponse;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.backdoor.RequestSecuritySettingsBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.SignupBackdoorClient;
import it.com.tormevex.servicedesk.client.organization.ShareParticipantsResourceClient;
import it.com.tormevex.servicedesk.client.organization.request.RemoveOrganizationRequest;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.Collections.emptyList;
import static org.hamcrest.CoreMatchers.anything;
import static org.hamcrest.CoreMatchers.everyItem;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.Matchers.isIn;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class ShareParticipantsResourceTest extends BaseServiceDeskIntegrationTest {

    private static final String SAMSUNG_ORG = "SamSung Co";
    private static final String SAMMY_ORG = "Sammy Co";
    /**
     * NAME and TYPE are keys of each search result map. TYPE holds USER_TYPE or ORGANIZATION_TYPE,
     * the latter spelled as the response spells it.
     */
    private static final String NAME = "displayName";
    private static final String TYPE = "type";
    private static final String ORGANIZATION_TYPE = "ORGANISATION";
    private static final String USER_TYPE = "USER";
    private final OrganizationSetupBackdoorClient organizationSetupClient = backdoor.organizationSetupClient();
    private final ShareParticipantsResourceClient shareParticipantsClient = backdoor.shareParticipantsClient();
    private final RequestSecuritySettingsBackdoorClient securitySettingsBackdoorClient = backdoor.requestSecuritySettingsBackdoorClient();
    private final RequestParticipantsClient requestParticipantsClient = new RequestParticipantsClient(environmentData());
    /**
     * Despite its constant-style name this is an instance field, so the organization field id is
     * fetched from the backdoor each time a test instance is built.
     */
    private final String ORGANIZATION_FIELD_ID = organizationSetupClient.getCustomFieldId();
    private final static String EMAIL = "emailAddress";
    /**
     * Set in setup before each test, because validateUsersAndOrganizationsInRequest reads
     * participants from this field.
     */
    private String participantFieldId;


    /**
     * Both feature flags are on for the whole class. The flag rule is the outer link, so the flags
     * are in place before the mail rule runs and outlast it.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(
            new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.OUTSIDER_COMMENTS(), SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())))
            .around(new OutgoingMailEnabledRule(mailSupport));

    @Fixture
    private static UserFixture admin = UserFixture.createUser().build();

    /**
     * Field names record project and organization membership, while the username is what searches
     * match. For example, this user is a customer of testProject and a member of samsungOrg.
     */
    @Fixture
    private static UserFixture jasonThai_testProject_samsungOrg = UserFixture.createUser().username("Jarvis_Quill").build();

    /**
     * Member of samsungOrg but not a customer of any project, so searches reach this user only
     * through the organization.
     */
    @Fixture
    private static UserFixture hussein_samsungOrg = UserFixture.createUser().username("Hector_Brandt").build();

    @Fixture
    private static UserFixture searcher_testProject_samsungOrg = UserFixture.createUser().username("Searcher").build();

    @Fixture
    private static UserFixture tomas_testProject_sammyOrg = UserFixture.createUser().username("Oskar_Lind").build();

    /**
     * Customer of anotherProject only, yet a member of samsungOrg, which is linked to testProject.
     */
    @Fixture
    private static UserFixture liemPham_samsungOrg = UserFixture.createUser().username("Wendel_Frost").build();

    @Fixture
    private static UserFixture alexSasha_anotherProject = UserFixture.createUser().username("Bertram_Yule").build();

    /**
     * Member of sammyOrg only. With sharing outside the organization on, an "Oskar" search returns
     * this user as well as Oskar_Lind.
     */
    @Fixture
    private static UserFixture tomasTwo_sammyOrg = UserFixture.createUser().username("Oskar_Second").build();

    @Fixture
    private static UserFixture matt_anotherProject = UserFixture.createUser().username("Corwin").build();

    /**
     * Static and shared by every test, so project settings changed through the backdoor carry over
     * from one test to the next.
     */
    @Fixture
    private static SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(jasonThai_testProject_samsungOrg, CUSTOMER)
            .withUser(tomas_testProject_sammyOrg, CUSTOMER)
            .withUser(searcher_testProject_samsungOrg, CUSTOMER)
            .build();

    /**
     * Customers here are outside testProject. Bertram_Yule and Corwin belong to no organization
     * linked to it.
     */
    @Fixture
    private static SDProjectFixture anotherProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(alexSasha_anotherProject, CUSTOMER)
            .withUser(matt_anotherProject, CUSTOMER)
            .withUser(liemPham_samsungOrg, CUSTOMER)
            .build();

    /**
     * Linked to testProject and holding the searcher, so the searcher finds this organization even
     * with sharing outside the organization off.
     */
    @Fixture
    private CustomerOrganizationFixture samsungOrg =
            CustomerOrganizationFixture
                    .newOrganization()
                    .name(SAMSUNG_ORG)
                    .project(testProject)
                    .user(hussein_samsungOrg)
                    .user(jasonThai_testProject_samsungOrg)
                    .user(liemPham_samsungOrg)
                    .user(searcher_testProject_samsungOrg)
                    .build();

    /**
     * The literal has the same value as SAMMY_ORG.
     */
    @Fixture
    private CustomerOrganizationFixture sammyOrg =
            CustomerOrganizationFixture
                    .newOrganization()
                    .name("Sammy Co")
                    .project(testProject)
                    .user(tomas_testProject_sammyOrg)
                    .user(tomasTwo_sammyOrg)
                    .build();

    /**
     * Only the share setting is reset before each test. Open access and public signup keep
     * whatever state the previous test left, so a test that relies on one of them must set it
     * itself.
     */
    @Before
    public void setup() {
        participantFieldId = requestParticipantsClient.getRequestParticipantsFieldIdAsAdmin();
        toggleShareSetting(false);
    }

    /**
     * The four phases share one issue and run in this order. Each phase sets both toggles itself,
     * but the third relies on the searcher login made by an earlier phase.
     */
    @Test
    public void searchUserAndOrganization() {
        String issueKey = createRequest(searcher_testProject_samsungOrg).getIssueKey();

        searchWithShareOutsideOrgSettingDisabled_ClosedServiceDesk(issueKey);

        searchWithShareOutsideOrgSettingEnabled_ClosedServiceDesk(issueKey);

        searchWithShareOutsideOrgSettingDisabled_OpenServiceDesk(issueKey);

        searchWithShareOutsideOrgSettingEnabled_OpenServiceDesk(issueKey);

    }

    @Test
    public void reporterShouldBeExcludedFromSearchResults() {
        // With sharing outside the organization on, the widest set of users is searchable, yet the
        // reporter must still be left out.
        toggleShareSetting(true);
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();
        // These are the first three letters of the reporter's own username, "Hec" for
        // Hector_Brandt, so the reporter would match unless the search excludes him.
        final String query = hussein_samsungOrg.get().getUsername().substring(0, 3);
        // The login is kept on the client and applies to the search calls that follow.
        shareParticipantsClient.asUser(hussein_samsungOrg.get());
        Either<ClientResponse, List> response = shareParticipantsClient.searchForParticipant(issueKey, query);
        // right().get() throws when the search returned an error response, which fails the test.
        List<Map<String, String>> result = response.right().get();
        // Only user entries are checked. The display name is compared with the username, as
        // assertUserResult does.
        final boolean reporterExists = result.stream()
                .filter(item -> USER_TYPE.equals(item.get(TYPE)))
                .anyMatch(user -> user.get(NAME).equals(hussein_samsungOrg.get().getUsername()));

        assertFalse("reporter shouldn't exists in results", reporterExists);
    }

    @Test
    public void requestParticipantsShouldBeExcludedFromSearchResults() {
        toggleShareSetting(true);
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();
        // "Jar" matches Jarvis_Quill, who is made a participant below before the search runs.
        final String query = jasonThai_testProject_samsungOrg.get().getUsername().substring(0, 3);
        shareParticipantsClient.asUser(hussein_samsungOrg.get());
        shareRequest(hussein_samsungOrg, issueKey, Collections.emptyList(), Lists.newArrayList(jasonThai_testProject_samsungOrg));
        Either<ClientResponse, List> response = shareParticipantsClient.searchForParticipant(issueKey, query);
        List<Map<String, String>> result = response.right().get();
        final boolean participantExists = result.stream()
                .filter(item -> USER_TYPE.equals(item.get(TYPE)))
                .anyMatch(user -> user.get(NAME).equals(jasonThai_testProject_samsungOrg.get().getUsername()));

        assertFalse("request participants shouldn't exists in results", participantExists);
    }

    @Test
    public void organizationParticipantsShouldBeExcludedFromSearchResults() {
        toggleShareSetting(true);
        toggleOpenServiceDesk(true);
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();
        // "Sam" matches both SamSung Co and Sammy Co. Only Sammy Co is added to the request, so
        // only it must be absent.
        final String query = "sam";
        shareParticipantsClient.asUser(hussein_samsungOrg.get());
        shareRequest(hussein_samsungOrg, issueKey, Lists.newArrayList(sammyOrg), Collections.emptyList());
        Either<ClientResponse, List> response = shareParticipantsClient.searchForParticipant(issueKey, query);
        List<Map<String, String>> result = response.right().get();
        final boolean orgExists = result.stream()
                .filter(item -> ORGANIZATION_TYPE.equals(item.get(TYPE)))
                .anyMatch(org -> org.get(NAME).equals(sammyOrg.get().getName()));

        assertFalse("organization participants shouldn't exists in results", orgExists);
    }

    // Setting is OFF, (Allow customer to share issue outside org = NO), service desk is closed
    // CUSTOMER (searcher), REQ type: Get IT Help
    // => CUSTOMER CAN'T share request to user Corwin - Not In Project, not in org of THIS project
    // EXPECT
    // => CUSTOMER receives: 400
    @Test
    public void customerCanNotShareNonCustomerOutsiderWithRequestInClosedAccess() {
        toggleShareSetting(false);
        toggleOpenServiceDesk(false);
        String issueKey = createRequest(searcher_testProject_samsungOrg).getIssueKey();

        //When
        shareRequestWithExpectedError(searcher_testProject_samsungOrg,
                issueKey,
                emptyList(),
                newArrayList(matt_anotherProject), HttpStatusCode.BAD_REQUEST);
        validateUsersAndOrganizationsInRequest(issueKey, emptyList(), emptyList());

    }

    // Setting is OFF, (Allow customer to share issue outside org = NO), service desk is closed
    // AGENT (admin), REQ type: Get IT Help
    // => AGENT can share request to user Corwin - Not In Project not in org of THIS project
    @Test
    public void agentCanShareNonCustomerOutsiderWithRequestInClosedAccess() {
        toggleShareSetting(false);
        toggleOpenServiceDesk(false);

        //Given
        String issueKey = createRequest(searcher_testProject_samsungOrg).getIssueKey();

        //When
        shareRequest(admin, issueKey, Collections.emptyList(), newArrayList(matt_anotherProject));
        validateUsersAndOrganizationsInRequest(issueKey, emptyList(), ImmutableList.of(matt_anotherProject));
    }

    // Setting is OFF, (Allow customer to share issue outside org = NO), service desk is open
    // CUSTOMER (searcher), REQ type: Get IT Help
    // => CUSTOMER CAN'T share request to user Corwin - Not In Project not in org of THIS project
    // EXPECT
    // => CUSTOMER receives: 400
    @Test
    public void customerCanNotShareNonCustomerOutsiderWithRequestWithoutSharing() {
        toggleShareSetting(false);
        toggleOpenServiceDesk(true);
        String issueKey = createRequest(searcher_testProject_samsungOrg).getIssueKey();

        //When
        shareRequestWithExpectedError(searcher_testProject_samsungOrg,
                issueKey,
                emptyList(),
                newArrayList(matt_anotherProject), HttpStatusCode.BAD_REQUEST);
        validateUsersAndOrganizationsInRequest(issueKey, emptyList(), emptyList());

    }

    // Setting is OFF, (Allow customer to share issue outside org = NO), service desk is open
    // AGENT (admin), REQ type: Get IT Help
    // => AGENT can share request to user Corwin - Not In Project not in org of THIS project
    @Test
    public void agentCanShareNonCustomerOutsiderWithRequestWithoutSharing() {
        toggleShareSetting(false);
        toggleOpenServiceDesk(true);

        //Given
        String issueKey = createRequest(searcher_testProject_samsungOrg).getIssueKey();

        //When
        shareRequest(admin, issueKey, Collections.emptyList(), newArrayList(matt_anotherProject));
        validateUsersAndOrganizationsInRequest(issueKey, emptyList(), ImmutableList.of(matt_anotherProject));
    }

    // Setting is ON, (Allow customer to share issue outside org = YES), service desk is open
    // CUSTOMER (searcher), REQ type: Get IT Help
    // => CUSTOMER CAN share request to user Corwin - Not In Project not in org of THIS project
    @Test
    public void customerCanShareNonCustomerOutsiderWithRequestWithSharing() {
        toggleShareSetting(true);
        toggleOpenServiceDesk(true);

        //Given
        String issueKey = createRequest(searcher_testProject_samsungOrg).getIssueKey();

        //When
        shareRequest(searcher_testProject_samsungOrg, issueKey, Collections.emptyList(), newArrayList(matt_anotherProject));
        validateUsersAndOrganizationsInRequest(issueKey, emptyList(), ImmutableList.of(matt_anotherProject));
    }

    // Setting is ON, (Allow customer to share issue outside org = YES), service desk is open
    // AGENT (admin), REQ type: Get IT Help
    // => AGENT can share request to user Corwin - Not In Project not in org of THIS project
    @Test
    public void agentCanShareNonCustomerOutsiderWithRequestWithSharing() {
        toggleShareSetting(true);
        toggleOpenServiceDesk(true);

        //Given
        String issueKey = createRequest(searcher_testProject_samsungOrg).getIssueKey();

        //When
        shareRequest(admin, issueKey, Collections.emptyList(), newArrayList(matt_anotherProject));
        validateUsersAndOrganizationsInRequest(issueKey, emptyList(), ImmutableList.of(matt_anotherProject));
    }


    // Setting is ON, (Allow customer to share issue outside org = YES)
    // AGENT (admin), REQ type: Get IT Help
    // EXPECT
    // => AGENT can share request to org Sammy - In Project
    // => AGENT can share request to user Jarvis - In Project
    // => AGENT can share request to user Hector - In Project
    @Test
    public void agentCanAlwaysShareRequestWithCustomerAndOrganizationInProjectWhenShareOutsideSettingIsOn() {
        toggleShareSetting(true);

        //Given
        String issueKey = createRequest(admin).getIssueKey();

        //When
        shareRequest(admin, issueKey, newArrayList(sammyOrg), newArrayList(jasonThai_testProject_samsungOrg, hussein_samsungOrg));
        validateUsersAndOrganizationsInRequest(issueKey,
                newArrayList(sammyOrg),
                newArrayList(jasonThai_testProject_samsungOrg, hussein_samsungOrg));
    }

    // Setting is OFF, (Allow customer to share issue outside org = NO)
    // AGENT (admin), REQ type: Get IT Help
    // EXPECT
    // => AGENT can share request to org Samsung - In Project
    // => AGENT can share request to org Sammy - In Project
    // => AGENT can share request to user Jarvis - In Project
    // => AGENT can share request to user Hector - In Project
    @Test
    public void agentCanAlwaysShareRequestWithCustomerAndOrganizationInProjectWhenShareOutsideSettingIsOff() {
        toggleShareSetting(false);

        //Given
        String issueKey = createRequest(admin).getIssueKey();

        //When
        shareRequest(admin, issueKey, newArrayList(samsungOrg, sammyOrg), newArrayList(jasonThai_testProject_samsungOrg, hussein_samsungOrg));
        validateUsersAndOrganizationsInRequest(issueKey,
                newArrayList(samsungOrg, sammyOrg),
                newArrayList(jasonThai_testProject_samsungOrg, hussein_samsungOrg));
    }

    // Setting is OFF, (Allow customer to share issue outside org = NO)
    // CUSTOMER, REQ type: Get IT Help
    // => CUSTOMER CAN'T share to org Sammy, user OUTSIDE organization (user in same project but in difference organization)
    // EXPECT
    // => CUSTOMER receives: 400
    @Test
    public void customerCannotShareRequestWithUsersOutsideTheirOrganizationWhenShareOutsideSettingIsOff() {
        toggleShareSetting(false);

        //Given
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();

        //When
        shareRequestWithExpectedError(hussein_samsungOrg,
                issueKey,
                newArrayList(samsungOrg, sammyOrg),
                newArrayList(tomas_testProject_sammyOrg, jasonThai_testProject_samsungOrg),
                HttpStatusCode.BAD_REQUEST);
    }

    // Setting is ON, (Allow customer to share issue outside org = YES)
    // CUSTOMER, REQ type: Get IT Help
    // => CUSTOMER CAN share to org Sammy, user OUTSIDE organization (user in same project but in difference organization)
    @Test
    public void customerCanShareRequestWithUsersOutsideTheirOrganizationWhenShareOutsideSettingIsOn() {
        toggleShareSetting(true);

        //Given
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();

        //When
        shareRequest(hussein_samsungOrg, issueKey,
                newArrayList(samsungOrg, sammyOrg),
                newArrayList(tomas_testProject_sammyOrg, jasonThai_testProject_samsungOrg));
        validateUsersAndOrganizationsInRequest(issueKey,
                newArrayList(samsungOrg, sammyOrg),
                newArrayList(tomas_testProject_sammyOrg, jasonThai_testProject_samsungOrg));
    }

    // Setting is ON, (Allow customer to share issue outside org = YES, public signup = YES)
    // CUSTOMER, REQ type: Get IT Help
    // => CUSTOMER CAN share to org Samsung - in CUSTOMER org
    // => CUSTOMER CAN share to existing user Wendel_Frost - out project, in CUSTOMER org
    // => CUSTOMER CAN share to EXISTING user - user email
    @Test
    public void customerCanShareRequestViaEmail() {
        toggleShareSetting(true);
        togglePublicSignup(true);

        //Given
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();

        //When
        shareParticipantsClient.shareRequest(
                hussein_samsungOrg,
                issueKey,
                newArrayList(samsungOrg),
                newArrayList(liemPham_samsungOrg),
                newArrayList(jasonThai_testProject_samsungOrg.get().getEmail()));

        //Then
        validateUsersAndOrganizationsInRequest(issueKey,
                newArrayList(samsungOrg),
                newArrayList(liemPham_samsungOrg),
                newArrayList(jasonThai_testProject_samsungOrg.get().getEmail()));
    }

    // Setting is ON, (Allow customer to share issue outside org = YES, public signup = YES)
    // CUSTOMER, REQ type: Get IT Help
    // => CUSTOMER CAN share to org Samsung - in CUSTOMER org
    // => CUSTOMER CAN share to existing user Wendel_Frost - out project, in CUSTOMER org
    // => CUSTOMER CAN share to NEW users - email addresses
    @Test
    public void customerCanShareRequestViaNewEmailWhenPublicSignupIsEnabled() {
        toggleShareSetting(true);
        togglePublicSignup(true);

        // These are fresh addresses, so the share must create users for them, which public signup
        // allows.
        String newUserEmail = randomEmail();
        String newUserEmail1 = randomEmail();

        //Given
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();

        //When
        shareParticipantsClient.shareRequest(
                hussein_samsungOrg,
                issueKey,
                newArrayList(samsungOrg),
                newArrayList(liemPham_samsungOrg),
                newArrayList(newUserEmail, newUserEmail1));
        validateUsersAndOrganizationsInRequest(issueKey, newArrayList(samsungOrg), newArrayList(liemPham_samsungOrg), newArrayList(newUserEmail, newUserEmail1));
    }

    // Setting is ON, (Allow customer to share issue outside org = YES, public signup = YES)
    // CUSTOMER, REQ type: Get IT Help
    // => CUSTOMER CAN share to org Samsung - in CUSTOMER org
    // => CUSTOMER CAN share to existing user Wendel_Frost - out project, in CUSTOMER org
    // => CUSTOMER CAN share to NEW user - email address
    // => CUSTOMER CAN share to EXISTING user - user email
    @Test
    public void customerCanShareRequestViaNewEmailAndExistingEmailWhenPublicSignupIsEnabled() {
        toggleShareSetting(true);
        togglePublicSignup(true);

        String newUserEmail = randomEmail();

        //Given
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();

        //When
        shareParticipantsClient.shareRequest(
                hussein_samsungOrg,
                issueKey,
                newArrayList(samsungOrg),
                newArrayList(liemPham_samsungOrg),
                newArrayList(newUserEmail, jasonThai_testProject_samsungOrg.get().getEmail()));
        validateUsersAndOrganizationsInRequest(issueKey, newArrayList(samsungOrg), newArrayList(liemPham_samsungOrg), newArrayList(newUserEmail, jasonThai_testProject_samsungOrg.get().getEmail()));
    }

    // Setting of project is OFF - public signup
    // CUSTOMER
    // => CUSTOMER CAN NOT share to NEW user - email address - due to public signup is disabled
    // EXPECT
    // => CUSTOMER receives: 400
    @Test
    public void customerCannotShareRequestViaNewEmailWhenPublicSignupIsNotEnabled() {
        toggleShareSetting(true);
        // With signup off, the new address makes the whole share fail with 400, even though the
        // second address belongs to an existing user.
        togglePublicSignup(false);
        String newUserEmail = randomEmail();

        //Given
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();

        //When Then
        Either<ClientResponse, Map> responseResult = shareParticipantsClient.shareRequest(
                hussein_samsungOrg,
                issueKey,
                newArrayList(samsungOrg),
                newArrayList(liemPham_samsungOrg),
                newArrayList(newUserEmail, jasonThai_testProject_samsungOrg.get().getEmail()));

        // left().get() throws if the share succeeded, failing the test.
        Assert.assertThat("Bad request response returned", responseResult.left().get().getStatus(), is(HttpStatusCode.BAD_REQUEST));

    }


    // Setting of project is ON - public signup
    // Setting is OFF - Share Outside Org
    // CUSTOMER
    // => CUSTOMER CAN NOT share to EXISTING user outside organization - single email address - due to share outside org is disabled
    // EXPECT
    // => CUSTOMER receives: 400
    @Test
    public void customerCannotShareRequestToUserOutsideOrganizationViaExistingEmailWhenShareOutsideSettingIsDisable() {
        toggleShareSetting(false);
        // Public signup is on and Oskar_Lind already exists. The 400 therefore comes from the
        // share-outside setting, since he is in sammyOrg, not the reporter's samsungOrg.
        togglePublicSignup(true);

        //Given
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();

        //When
        Either<ClientResponse, Map> responseResult = shareParticipantsClient.shareRequest(
                hussein_samsungOrg,
                issueKey,
                newArrayList(samsungOrg),
                newArrayList(liemPham_samsungOrg),
                newArrayList(tomas_testProject_sammyOrg.get().getEmail()));

        Assert.assertThat("Bad request response returned", responseResult.left().get().getStatus(), is(HttpStatusCode.BAD_REQUEST));

    }

    // Setting of project is OFF - public signup
    // Setting is ON - Share Outside Org
    // CUSTOMER
    // => CUSTOMER CAN share to EXISTING user outside organization - single email address
    @Test
    public void customerCanShareRequestToUserOutsideOrganizationViaExistingEmailWhenShareOutsideSettingIsEnable() {
        toggleShareSetting(true);
        // Signup being off does not matter here, because the email belongs to an existing user.
        togglePublicSignup(false);

        //Given
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();

        //When
        shareParticipantsClient.shareRequest(
                hussein_samsungOrg,
                issueKey,
                newArrayList(samsungOrg),
                newArrayList(liemPham_samsungOrg),
                newArrayList(tomas_testProject_sammyOrg.get().getEmail()));

        //Then
        validateUsersAndOrganizationsInRequest(issueKey,
                newArrayList(samsungOrg),
                newArrayList(liemPham_samsungOrg),
                newArrayList(tomas_testProject_sammyOrg.get().getEmail()));
    }

    // Setting of project is OFF - public signup
    // Setting is OFF - Share Outside Org
    // AGENT
    // => AGENT CAN share to EXISTING user outside organization - single email address
    @Test
    public void agentCanShareRequestToUserOutsideOrganizationViaEmailRegardlessOfSetting() {
        // Agents may share outside the organization by email even with both settings off.
        toggleShareSetting(false);
        togglePublicSignup(false);

        //Given
        String issueKey = createRequest(admin).getIssueKey();

        //When
        shareParticipantsClient.shareRequest(
                admin,
                issueKey,
                newArrayList(samsungOrg),
                newArrayList(liemPham_samsungOrg),
                newArrayList(tomas_testProject_sammyOrg.get().getEmail()));

        //Then
        validateUsersAndOrganizationsInRequest(issueKey,
                newArrayList(samsungOrg),
                newArrayList(liemPham_samsungOrg),
                newArrayList(tomas_testProject_sammyOrg.get().getEmail()));
    }

    // Setting is ON, (Allow customer to share issue outside org = YES)
    // REQ type: Get IT Help
    // => AGENT can remove organization from request
    @Test
    public void agentCanRemoveOrganizationsFromRequests() {
        // The helper turns sharing outside the organization on before creating the request.
        removOrganizationsFromRequest(hussein_samsungOrg, admin);
        toggleShareSetting(true);
    }

    @Test
    public void organizationMembersCanRemoveOrganizationsFromRequests() {
        // Reporter and remover are different members of samsungOrg. The removed organization is
        // sammyOrg, which neither belongs to.
        removOrganizationsFromRequest(liemPham_samsungOrg, hussein_samsungOrg);
    }

    @Test
    public void nonMembersCannotRemoveOrganizationsFromRequests() {
        toggleShareSetting(true);
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();
        shareRequest(hussein_samsungOrg, issueKey, newArrayList(samsungOrg, sammyOrg), newArrayList());

        // A customer of anotherProject, outside both organizations, receives 404, and the request
        // keeps both organizations.
        Either<ClientResponse, Unit> response = shareParticipantsClient.asUser(alexSasha_anotherProject.get()).removeOrganization(issueKey, new RemoveOrganizationRequest(sammyOrg.get().getOrgId()));
        Assert.assertThat(response.left().get().getStatus(), is(404));

        validateUsersAndOrganizationsInRequest(issueKey, newArrayList(samsungOrg, sammyOrg), emptyList());
    }

    @Test
    public void anonymousCannotRemoveOrganizationsFromRequests() {
        toggleShareSetting(true);
        String issueKey = createRequest(hussein_samsungOrg).getIssueKey();
        shareRequest(hussein_samsungOrg, issueKey, newArrayList(samsungOrg, sammyOrg), newArrayList());

        shareParticipantsClient.asAnonymous();
        Either<ClientResponse, Unit> response = shareParticipantsClient.removeOrganization(issueKey, new RemoveOrganizationRequest(sammyOrg.get().getOrgId()));
        // An anonymous caller receives 403 rather than the 404 a logged-in outsider gets.
        Assert.assertThat(response.left().get().getStatus(), is(403));

        validateUsersAndOrganizationsInRequest(issueKey, newArrayList(samsungOrg, sammyOrg), emptyList());
    }

    /**
     * Shortcut for checks where no participant was added by email address.
     */
    private void validateUsersAndOrganizationsInRequest(String issueKey, List<CustomerOrganizationFixture> organizations, List<UserFixture> users) {
        validateUsersAndOrganizationsInRequest(issueKey, organizations, users, Lists.newArrayList());
    }

    /**
     * Reads the request as admin and checks that every expected organization, user and email
     * appears on it.
     */
    private void validateUsersAndOrganizationsInRequest(String issueKey,
                                                        List<CustomerOrganizationFixture> organizations,
                                                        List<UserFixture> users,
                                                        List<String> emails) {
        // Links are dropped from the actual organizations because the expected entries are built
        // from id and name only.
        List<CustomerOrganizationRestResponse> actualOrganizations = backdoor.issueClient()
                .loginAs(admin.get().getUsername(), admin.get().getPassword())
                .get(issueKey)
                .fields
                .get(ORGANIZATION_FIELD_ID, CustomerOrganizationRestResponse.TYPE_REFERENCE_FOR_LIST())
                .stream().map(CustomerOrganizationRestResponse::withoutLink)
                .collect(Collectors.toList());
        // The issue is fetched a second time to read the request participants field.
        List<LinkedHashMap> actualUsers = backdoor.issueClient()
                .loginAs(admin.get().getUsername(), admin.get().getPassword())
                .get(issueKey)
                .fields
                .get(participantFieldId);
        // Users are compared by email address. A participant entry without one would make toString
        // throw here.
        List<String> actualUserEmails = actualUsers.stream()
                .map(user -> user.get(EMAIL))
                .map(Object::toString)
                .collect(Collectors.toList());

        List<CustomerOrganizationRestResponse> expectedOrganizations = organizations.stream()
                .map(TestFixture::get).map(o -> new CustomerOrganizationRestResponse(o.getOrgId(), o.getName()))
                .collect(Collectors.toList());
        List<String> expectedUserEmails = users.stream()
                .map(o -> o.get().getEmail())
                .collect(Collectors.toList());
        // Addresses shared directly by email are expected among the participants, alongside the
        // fixture users.
        expectedUserEmails.addAll(emails);

        // Each check is a subset test. Order is ignored, and entries on the request that were not
        // expected do not fail it.
        assertThat(expectedOrganizations, everyItem(isIn(actualOrganizations)));
        assertThat(expectedUserEmails, everyItem(isIn(actualUserEmails)));
    }

    /**
     * Share outside the organization off, open access off. The searcher sees only fellow
     * samsungOrg members and samsungOrg itself.
     */
    private void searchWithShareOutsideOrgSettingDisabled_ClosedServiceDesk(String issueKey) {
        // GIVEN project settings: CUSTOMER CANNOT share issue to users or organisations outside of their own
        toggleShareSetting(false);

        // WHEN Service Desk is closed (registered user can create the request)
        toggleOpenServiceDesk(false);

        shareParticipantsClient.asUser(searcher_testProject_samsungOrg.get());
        Either<ClientResponse, List> resultResponse = shareParticipantsClient.searchForParticipant(issueKey, "Hector");

        //THEN participant called "Hector" can be found in samsung org and linked to searcher
        assertThat("Search must be successful", resultResponse.isRight(), is(true));

        List<Map<String, String>> result = resultResponse.right().get();
        // Hector_Brandt is not a customer of testProject. He is found only because he shares
        // samsungOrg with the searcher.
        assertThat("User Hector_Brandt should be returned since he in same organization", result.size(), is(1));

        assertUserResult(result.get(0), hussein_samsungOrg.get().getUsername());

        // WHEN search for "Jarvis_Quill" under samsung org and linked to searcher
        resultResponse = shareParticipantsClient.searchForParticipant(issueKey, "Jarvis");

        //THEN user Jarvis is found
        assertThat("Search must be successful", resultResponse.isRight(), is(true));
        result = resultResponse.right().get();
        assertThat("User Jarvis_Quill should be returned since he is in same organization", result.size(), is(1));

        assertUserResult(result.get(0), jasonThai_testProject_samsungOrg.get().getUsername());

        // WHEN project settings: CUSTOMER CANNOT share issue to users or organisations outside of their own
        // AND search "Oskar" as a participant
        // THEN no result is  returned, as "Oskar" is in a different organisation not related to this issue/service desk
        resultResponse = shareParticipantsClient.searchForParticipant(issueKey, "Oskar");
        assertThat("Search must be successful", resultResponse.isRight(), is(true));
        result = resultResponse.right().get();
        // Oskar_Lind, a testProject customer, and Oskar_Second are both in sammyOrg, so neither is
        // found with this setting.
        assertThat("User Oskar should not be returned because share outside is disabled", result.size(), is(0));

        // WHEN search "Sam" as a participant
        // THEN Samsung organisation is found as it is related to the issue by way of the SD
        resultResponse = shareParticipantsClient.searchForParticipant(issueKey, "Sam");
        assertThat("Search must be successful", resultResponse.isRight(), is(true));
        result = resultResponse.right().get();
        // "Sam" also matches Sammy Co, which is linked to testProject, yet only the searcher's own
        // organization comes back.
        assertThat("Samsung org should be returned because user is in this org", result.size(), is(1));

        assertOrganizationResult(result.get(0), SAMSUNG_ORG);
    }

    /**
     * Share outside the organization on, open access off. Users and organizations linked to
     * testProject become searchable, but customers of other projects do not.
     */
    private void searchWithShareOutsideOrgSettingEnabled_ClosedServiceDesk(String issueKey) {
        // WHEN project settings: CUSTOMER CAN share issue to users or organisations outside their own
        toggleShareSetting(true);
        // WHEN Service Desk is closed (registered user can create the request)
        toggleOpenServiceDesk(false);

        shareParticipantsClient.asUser(searcher_testProject_samsungOrg.get());
        Either<ClientResponse, List> resultResponse = shareParticipantsClient.searchForParticipant(issueKey, "Oskar");

        //THEN participants called "Oskar" can be found as they are related to the SD
        assertThat("Search must be successful", resultResponse.isRight(), is(true));

        List<Map<String, String>> result = resultResponse.right().get();
        // Two hits: Oskar_Lind and Oskar_Second.
        assertThat("User matching Oskar should be returned since he in the same project", result.size(), is(2));

        // WHEN search for "Hector_Brandt" under samsung org, although he is outside this project
        resultResponse = shareParticipantsClient.searchForParticipant(issueKey, "Hector");

        //THEN user Hector is found as we have this option enabled
        assertThat("Search must be successful", resultResponse.isRight(), is(true));
        result = resultResponse.right().get();
        assertThat("User Hector_Brandt should be returned since he in same organization", result.size(), is(1));

        assertUserResult(result.get(0), hussein_samsungOrg.get().getUsername());

        // WHEN searching for unrelated user "Bertram_Yule"
        // THEN he is not found, as he is not related to the issue/service desk
        resultResponse = shareParticipantsClient.searchForParticipant(issueKey, "Bertram");
        assertThat("Search must be successful", resultResponse.isRight(), is(true));
        result = resultResponse.right().get();
        // Bertram_Yule is a customer of anotherProject only and is in no organization linked to
        // testProject.
        assertThat("Bertram_Yule user should not be returned because user is in different project", result.size(), is(0));

        // WHEN search "Sam" as a participant
        // THEN Samsung and Sammy organisations are found as these orgs are associated with the project
        resultResponse = shareParticipantsClient.searchForParticipant(issueKey, "Sam");
        assertThat("Search must be successful", resultResponse.isRight(), is(true));
        result = resultResponse.right().get();
        // The two hits are SamSung Co and Sammy Co, both linked to testProject.
        assertThat("Samsung and Sammy org should be returned because these 2 orgs associated with project", result.size(), is(2));
    }

    /**
     * Share outside the organization on, open access on. Users outside the project become
     * searchable.
     */
    private void searchWithShareOutsideOrgSettingEnabled_OpenServiceDesk(String issueKey) {
        // WHEN project settings: CUSTOMER CAN share issue to users or organisations outside their own
        toggleShareSetting(true);

        // AND WHEN Service Desk is open (unregistered user can create the request)
        toggleOpenServiceDesk(true);

        shareParticipantsClient.asUser(searcher_testProject_samsungOrg.get());

        // WHEN search for user "Bertram_Yule" outside service desk
        // THEN user "Bertram_Yule" is found as we have open service desk
        Either<ClientResponse, List> resultResponse = shareParticipantsClient.searchForParticipant(issueKey, "Bertram");
        assertThat("Search must be successful", resultResponse.isRight(), is(true));

        // AND all returned users should match the query
        List<Map<String, String>> result = resultResponse.right().get();
        // Every hit must be Bertram_Yule. The user itself is identified by userKey rather than
        // display name.
        boolean allUsersMatchesSearchQuery = result.stream().allMatch(map -> map.get("displayName").startsWith("Bertram_Yule"));
        assertTrue("All returned users should match searched user since service desk is opened", allUsersMatchesSearchQuery);
        boolean userInResult = result.stream().anyMatch(map -> alexSasha_anotherProject.get().getUserKey().equals(map.get("userKey")));
        assertTrue("Bertram_Yule user should be returned since service desk is opened", userInResult);

        // WHEN search "Sam" as a participant
        // THEN Samsung and Sammy organisations are found
        resultResponse = shareParticipantsClient.searchForParticipant(issueKey, "Sam");
        assertThat("Search must be successful", resultResponse.isRight(), is(true));
        result = resultResponse.right().get();
        assertThat("Samsung and Sammy org should be returned because these 2 orgs associated with project", result.size(), is(2));
    }

    /**
     * Share outside the organization off, open access on. No login is set here, so the search runs
     * as the searcher logged in by an earlier phase; calling this phase first would search as
     * whoever the client last held.
     */
    private void searchWithShareOutsideOrgSettingDisabled_OpenServiceDesk(String issueKey) {
        // WHEN project settings: CUSTOMER CANNOT share issue to users or organisations outside their own
        toggleShareSetting(false);

        // AND WHEN Service Desk is open (unregistered user can create the request)
        toggleOpenServiceDesk(true);

        // WHEN search for user "Bertram_Yule" outside service desk
        // THEN no user is found as unrelated user will not be returned regardless if service desk is open or closed
        Either<ClientResponse, List> resultResponse = shareParticipantsClient.searchForParticipant(issueKey, "Bertram");
        assertThat("Search must be successful", resultResponse.isRight(), is(true));
        // Open access alone does not make Bertram_Yule searchable while sharing outside the
        // organization is off.
        List<Map<String, String>> result = resultResponse.right().get();
        assertThat("Bertram_Yule user should be returned since service desk is opened", result.size(), is(0));

        // WHEN search "Sam" as a participant
        // THEN only Samsung org is found as this org is related to "searcher_testProject_samsungOrg" user which is currently logged in
        resultResponse = shareParticipantsClient.searchForParticipant(issueKey, "Sam");
        assertThat("Search must be successful", resultResponse.isRight(), is(true));
        result = resultResponse.right().get();
        assertThat("Samsung org should be returned because searcher is in this organization", result.size(), is(1));
        assertOrganizationResult(result.get(0), SAMSUNG_ORG);
    }

    /**
     * Changes testProject's share-outside-organization setting as admin. The change persists until
     * it is made again.
     */
    private void toggleShareSetting(boolean isOn) {
        securitySettingsBackdoorClient.asUser(admin.get());
        securitySettingsBackdoorClient.updateRequestSecuritySettings(testProject.get().getProjectKey(), isOn);
    }

    /**
     * Open access is set per project, and only testProject is changed.
     */
    private void toggleOpenServiceDesk(boolean isOpen) {
        long projectId = testProject.get().getProjectId();
        SignupBackdoorClient signupBackdoorClient = backdoor.signupBackdoorClient();
        signupBackdoorClient.asUser(admin.get());
        if (isOpen) {
            signupBackdoorClient.enableOpenAccess(projectId);
        } else {
            signupBackdoorClient.disableOpenAccess(projectId);
        }
    }

    /**
     * The global switch changes together with the project's. The global one stays as set after the
     * test, since setup resets neither.
     */
    private void togglePublicSignup(boolean isPublicSignup) {
        long projectId = testProject.get().getProjectId();
        SignupBackdoorClient signupBackdoorClient = backdoor.signupBackdoorClient();
        signupBackdoorClient.asUser(admin.get());
        if (isPublicSignup) {
            signupBackdoorClient.enableGlobalSignup();
            signupBackdoorClient.enablePublicSignUp(projectId);
        } else {
            signupBackdoorClient.disableGlobalSignup();
            signupBackdoorClient.disablePublicSignUp(projectId);
        }
    }

    /**
     * Every request is raised in testProject, whatever projects the reporter is a customer of,
     * with the "Get IT help" type and a fixed summary and description.
     */
    private CustomerRequestDTO createRequest(UserFixture userFixture) {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.loginAs(userFixture.get().getUsername(), userFixture.get().getPassword());

        CustomerRequestDTO issue = customerRequestClient.createRequest(
                testProject.get().getServiceDeskId(),
                getRequestTypeByName(testProject.get(), "Get IT help").getId(),
                "I need some help",
                Option.some("Wifi is broken"),
                new HashMap<>());

        return issue;
    }

    /**
     * Shares with no email addresses and fails the test unless the response is a success.
     */
    private Either<ClientResponse, Map> shareRequest(UserFixture user,
                                                     String issueKey,
                                                     List<CustomerOrganizationFixture> organizations,
                                                     List<UserFixture> participants) {
        Either<ClientResponse, Map> clientResponseMapEither = shareParticipantsClient.shareRequest(user,
                issueKey, organizations,
                participants,
                newArrayList());

        assertThat(clientResponseMapEither, EitherMatchers.isRight(anything()));
        return clientResponseMapEither;
    }

    /**
     * The expected status is handed to the client. Callers here ignore the returned error body.
     */
    private ErrorCollectionResponse shareRequestWithExpectedError(UserFixture user,
                                                                  String issueKey,
                                                                  List<CustomerOrganizationFixture> organizations,
                                                                  List<UserFixture> participants,
                                                                  int expectedStatus) {

        ErrorCollectionResponse errorResponse = shareParticipantsClient.shareRequestWithExpectedError(user,
                issueKey,
                organizations,
                participants, newArrayList(), expectedStatus);
        return errorResponse;
    }

    /**
     * The reporter adds both organizations, then the remover takes sammyOrg off. The call must
     * succeed with Unit, and samsungOrg must remain.
     */
    private void removOrganizationsFromRequest(UserFixture requestCreator, UserFixture remover) {
        //setup
        toggleShareSetting(true);
        String issueKey = createRequest(requestCreator).getIssueKey();
        shareRequest(requestCreator, issueKey,
                newArrayList(samsungOrg, sammyOrg),
                newArrayList());

        Either<ClientResponse, Unit> removeResponse = shareParticipantsClient.asUser(remover.get()).removeOrganization(issueKey, new RemoveOrganizationRequest(sammyOrg.get().getOrgId()));
        assertThat(removeResponse.right().get(), is(Unit.Unit()));

        validateUsersAndOrganizationsInRequest(issueKey, newArrayList(samsungOrg), emptyList());
    }

    /**
     * Exact, case-sensitive match on the request type name. A missing type throws, failing the
     * test before any share call.
     */
    private RequestTypeResponse getRequestTypeByName(ProjectResponse project, final String name) {
        return project.getRequestTypeResponses().stream()
                .filter(requestType -> requestType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }

    private void assertOrganizationResult(Map<String, String> result, String samsung_org) {
        assertThat("Result type must be correct", result.get(NAME), is(samsung_org));
        assertThat("Result type must be correct", result.get(TYPE), is(ORGANIZATION_TYPE));
    }

    private void assertUserResult(Map<String, String> result, String username) {
        assertThat("Result type must be correct", result.get(NAME), is(username));
        assertThat("Result type must be correct", result.get(TYPE), is(USER_TYPE));
    }

    private String randomEmail() {
        return RandomStringUtils.randomAlphabetic(5) + "@example.com";
    }

}

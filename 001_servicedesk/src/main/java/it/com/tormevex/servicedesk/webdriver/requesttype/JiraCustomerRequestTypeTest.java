/*
 * WebDriver tests that act as an agent in the create-issue dialog, the edit-issue dialog and the
 * view-issue page to check how a single-select custom field, whose id is read into
 * vpOriginCustomFieldId, holds a customer request type. A @BeforeClass step looks up that id
 * through a backdoor and adds the field to the screens of three projects. In one project it skips
 * the screens whose name contains the Request Fulfilment text, so changing the issue type can move
 * between a screen with the field and one without it. Each test logs in, opens the create dialog,
 * picks a project and an issue type, sets or clears the field, then submits. Shared helpers
 * re-bind the dialog after every issue type change and check the result in the customer portal
 * panel and the details section. A per-test rule sets the create/edit screens feature flag, and
 * one test turns that flag off inside its body.
 */
package it.com.tormevex.servicedesk.webdriver.requesttype;

import com.atlassian.jira.pageobjects.components.fields.SingleSelect;
import com.atlassian.jira.pageobjects.dialogs.quickedit.CreateIssueDialog;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.CustomerPortalPanel;
import com.atlassian.servicedesk.agent.customers.CustomerAndOrganizationPage;
import com.atlassian.servicedesk.issue.ServiceDeskViewIssuePage;
import com.atlassian.servicedesk.issue.create.WrappedCreateIssueDialog;
import com.atlassian.servicedesk.issue.details.ServiceDeskDetailsSection;
import com.atlassian.servicedesk.issue.edit.WrappedEditIssueDialog;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.SDTemplateType;
import com.google.common.collect.ImmutableSet;

import io.atlassian.fugue.Iterables;

import it.com.tormevex.servicedesk.backdoor.ScreensBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.VpOriginBackdoorClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;

import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.hamcrest.collection.IsEmptyCollection;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static io.atlassian.fugue.Option.option;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

/**
 * <p>
 * Cover create and view scenarios for Customer Request Type field.
 * </p>
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class JiraCustomerRequestTypeTest extends BaseServiceDeskWebDriverTest {
    /**
     * Class-level rule that wraps every test in the class in an OutgoingMailEnabledRule built from
     * mailSupport.
     */
    @ClassRule
    public static TestRule clazzRule = new OutgoingMailEnabledRule(mailSupport);

    /**
     * The test runner builds these users from their fixtures. Every test logs in as agent, admin
     * owns the projects and runs the backdoor calls in setup, and customer only joins the three
     * projects with the customer role.
     */
    @Fixture
    private static UserFixture admin = UserFixture.createUser().build();
    @Fixture
    private static UserFixture agent = UserFixture.createUser().build();
    @Fixture
    private static UserFixture customer = UserFixture.createUser().build();

    /**
     * ITILV2 project whose every screen gets the field in setup. The tests use its "Service
     * Request" and "Incident" issue types and their request types, such as "Get IT help" and
     * "Report a system problem".
     */
    @Fixture
    private static SDProjectFixture projectFixture = SDProjectFixture.createProject(admin)
            .withTemplate(SDTemplateType.ITILV2)
            .withUser(admin, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    /**
     * Same template and users as projectFixture, but setup leaves the field off the screens named
     * with the Request Fulfilment text. The tests on this project expect the field to be on the
     * "Incident" screen and off the "Service Request" screen.
     */
    @Fixture
    private static SDProjectFixture notAllScreenedProjectFixture = SDProjectFixture.createProject(admin)
            .withTemplate(SDTemplateType.ITILV2)
            .withUser(admin, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    /**
     * BASIC-template project with the field on every screen. Its tests use the issue types "IT
     * Help" and "Service Request", and request types such as "Computer support", "IT help"
     * (lower-case h, unlike the issue type) and "Employee exit".
     */
    @Fixture
    private static SDProjectFixture basicProjectFixture = SDProjectFixture.createProject(admin)
            .withTemplate(SDTemplateType.BASIC)
            .withUser(admin, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    /**
     * Stays null until setup has run. Every helper that finds the field, or reads its error,
     * passes this id, so they all depend on setup running first.
     */
    private static String vpOriginCustomFieldId = null;

    /**
     * Runs once before any test, after the runner has built the fixtures, because it calls get()
     * on all three project fixtures.
     */
    @BeforeClass
    public static void setup() {
        VpOriginBackdoorClient vpOriginBackdoorClient = backdoor.vpOriginBackdoorClient();
        // The backdoor client is switched to admin before getVpOriginId, so the id lookup runs
        // with admin rights.
        vpOriginBackdoorClient.asUser(admin.get());

        // This id is also passed to the create dialog's isCustomFieldSingleSelectPresent,
        // findSingleSelectCustomField and getSingleError, so the tests treat this field as the
        // request type select.
        vpOriginCustomFieldId = vpOriginBackdoorClient.getVpOriginId();

        ScreensBackdoorClient screensBackdoorClient = backdoor.sdScreensClient();

        // Adds the field to each screen these two projects return. This makes it show on the
        // create and edit forms for every issue type in them.
        projectFixture.get().getScreenResponses().forEach(screenResponse -> screensBackdoorClient.addFieldToScreen(screenResponse.getId(), vpOriginCustomFieldId));
        basicProjectFixture.get().getScreenResponses().forEach(screenResponse -> screensBackdoorClient.addFieldToScreen(screenResponse.getId(), vpOriginCustomFieldId));

        // The name match is a case-insensitive substring test. Any screen whose name contains the
        // text is skipped, and only the remaining screens of this project get the field.
        notAllScreenedProjectFixture.get().getScreenResponses().stream().filter(screenResponse ->
                !StringUtils.containsIgnoreCase(screenResponse.getName(), "JIRA Service Desk: Request Fulfilment"))
                .forEach(screenResponse -> screensBackdoorClient.addFieldToScreen(screenResponse.getId(), vpOriginCustomFieldId));
    }

    /**
     * Instance rule, built again for each test from the testkit, carrying only the customer
     * request type create/edit screens flag. The flag-off test disables the same flag site-wide in
     * its own body, after this rule has been applied.
     */
    @Rule
    public TestRule featureRule = new FeatureFlagRule(backdoor.getTestkit(), ImmutableSet.of(SDIntegrationTestFeatureFlags.CUSTOMER_REQUEST_TYPE_CREATE_EDIT_SCREENS()));

    /**
     * Happy path: with "Service Request" picked, the field starts empty, the agent selects "Get IT
     * help" and submits. The view page must then show that request type with a portal link.
     */
    @Test
    public void create_jira_issue_with_customer_request_type() {
        String projectKey = projectFixture.get().getProjectKey();

        WrappedCreateIssueDialog createIssueDialog = selectProjectIssueTypeAndFillInASummary(loginAndOpenCreateIssueDialog(projectKey), projectFixture, "Service Request");

        SingleSelect selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        // An empty string is the expected value of an untouched select. The poll message prints
        // "nothing" in its place.
        assertCustomerRequestType(selectCustomField, "");

        selectCustomerRequestType(selectCustomField, projectFixture, "Get IT help");

        ServiceDeskViewIssuePage serviceDeskViewIssuePage = submitAndValidateCustomerRequestType(createIssueDialog, projectKey, "Get IT help");
        // In this ITILV2 project the issue type on the details section must not be inline
        // editable. The BASIC-project tests below expect the opposite.
        Assert.assertThat("Issue Type should not be inline editable", serviceDeskViewIssuePage.getServiceDeskDetailsSection().isIssueTypeInlineEditable(), is(false));
    }

    /**
     * Submitting with nothing selected must give "No match" in the portal panel with no customer
     * portal link, so false is passed explicitly.
     */
    @Test
    public void create_jira_issue_without_customer_request_type() {
        String projectKey = projectFixture.get().getProjectKey();

        WrappedCreateIssueDialog createIssueDialog = selectProjectIssueTypeAndFillInASummary(loginAndOpenCreateIssueDialog(projectKey), projectFixture, "Service Request");

        SingleSelect selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "");

        submitAndValidateCustomerRequestType(createIssueDialog, projectKey, "No match", false);
    }

    /**
     * With the flag off, the field must not render even though setup put it on the screens.
     * Changing the request type through the portal panel must still work, and a plain edit must
     * not wipe it.
     */
    @Test
    public void create_jira_issue_without_customer_request_type_when_flag_off() {
        // Disables the flag for the whole site from inside the test, after the per-test rule has
        // already run. The create dialog opened next is rendered with the flag off.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_REQUEST_TYPE_CREATE_EDIT_SCREENS());
        String projectKey = projectFixture.get().getProjectKey();

        WrappedCreateIssueDialog createIssueDialog = selectProjectIssueTypeAndFillInASummary(loginAndOpenCreateIssueDialog(projectKey), projectFixture, "Service Request");

        // Only the presence check is possible here, since there is no select to bind. The next
        // submit therefore expects "No match" with no link.
        assertThat("Customer Request Type is not present on the form, even though added to screen as flag off",
                createIssueDialog.isCustomFieldSingleSelectPresent(vpOriginCustomFieldId), is(false));

        ServiceDeskViewIssuePage serviceDeskViewIssuePage = submitAndValidateCustomerRequestType(createIssueDialog, projectKey, "No match", false);

        // The panel is given the name the fixture records for "Request new software", and the
        // assertion below compares against the same literal, so the two must match.
        serviceDeskViewIssuePage.getCustomerPortalPanel().changeRequestTypeTo(extractRequestType(projectFixture, "Request new software"));

        assertThat("Customer Request Type updated by inline edit when flag off", serviceDeskViewIssuePage.getCustomerPortalPanel().getRequestType(), is("Request new software"));

        // Opens the edit dialog and submits it untouched. With the field hidden by the flag, the
        // saved request type must survive the round trip.
        WrappedEditIssueDialog wrappedEditIssueDialog = serviceDeskViewIssuePage.openEditIssue();
        serviceDeskViewIssuePage = wrappedEditIssueDialog.submitExpectingServiceDeskViewIssue(serviceDeskViewIssuePage.getIssueKey());

        assertThat("Customer Request Type has not been changed by the edit form", serviceDeskViewIssuePage.getCustomerPortalPanel().getRequestType(), is("Request new software"));
    }

    /**
     * Choosing a Service Request request type and then switching to "Incident" must turn the value
     * into "No match" and block the submit with a field error. Picking a request type valid for
     * Incident then lets the create succeed.
     */
    @Test
    public void create_jira_issue_with_customer_request_type_and_changing_issue_type() {
        String projectKey = projectFixture.get().getProjectKey();

        WrappedCreateIssueDialog createIssueDialog = selectProjectIssueTypeAndFillInASummary(loginAndOpenCreateIssueDialog(projectKey), projectFixture, "Service Request");

        SingleSelect selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "");

        selectCustomerRequestType(selectCustomField, projectFixture, "Request new software");

        selectIssueType(createIssueDialog, projectFixture, "Incident");
        // Changing the issue type re-renders the dialog, so it is bound again. The select handle
        // is also fetched again below instead of reusing the one from before the switch.
        createIssueDialog = bindCreateIssueDialog();

        selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "No match");

        // submitExpectingErrors returns the dialog to keep using. The select handle from the line
        // above is reused for the next selection.
        createIssueDialog = createIssueDialog.submitExpectingErrors();
        assertSingleCustomerRequestTypeError(createIssueDialog);

        selectCustomerRequestType(selectCustomField, projectFixture, "Report a system problem");

        submitAndValidateCustomerRequestType(createIssueDialog, projectKey, "Report a system problem");
    }

    /**
     * After the "No match" error, clearing the select and going back to "Service Request" must
     * leave it empty. The create then succeeds with "No match" and no portal link.
     */
    @Test
    public void create_jira_issue_with_customer_request_type_error_but_can_clear() {
        String projectKey = projectFixture.get().getProjectKey();

        WrappedCreateIssueDialog createIssueDialog = selectProjectIssueTypeAndFillInASummary(loginAndOpenCreateIssueDialog(projectKey), projectFixture, "Service Request");

        SingleSelect selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "");

        selectCustomerRequestType(selectCustomField, projectFixture, "Desktop/Laptop support");

        selectIssueType(createIssueDialog, projectFixture, "Incident");
        createIssueDialog = bindCreateIssueDialog();

        selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "No match");

        createIssueDialog = createIssueDialog.submitExpectingErrors();
        assertSingleCustomerRequestTypeError(createIssueDialog);

        // Clear the Request Type
        clearCustomerRequestType(selectCustomField);

        selectIssueType(createIssueDialog, projectFixture, "Service Request");
        createIssueDialog = bindCreateIssueDialog();

        selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "");

        submitAndValidateCustomerRequestType(createIssueDialog, projectKey, "No match", false);
    }


    /**
     * The value picked under "Service Request" is kept while the dialog shows "No match" under
     * "Incident". Switching back restores "Desktop/Laptop support" with no reselect, and the
     * create succeeds.
     */
    @Test
    public void create_jira_issue_with_customer_request_type_error_but_can_set_issue_type_back_and_success() {
        String projectKey = projectFixture.get().getProjectKey();

        WrappedCreateIssueDialog createIssueDialog = selectProjectIssueTypeAndFillInASummary(loginAndOpenCreateIssueDialog(projectKey), projectFixture, "Service Request");

        SingleSelect selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "");

        selectCustomerRequestType(selectCustomField, projectFixture, "Desktop/Laptop support");

        selectIssueType(createIssueDialog, projectFixture, "Incident");
        createIssueDialog = bindCreateIssueDialog();

        selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "No match");

        createIssueDialog = createIssueDialog.submitExpectingErrors();
        assertSingleCustomerRequestTypeError(createIssueDialog);

        // No clear or reselect happens before this switch. The restored value therefore comes from
        // what the dialog kept across the two issue type changes.
        selectIssueType(createIssueDialog, projectFixture, "Service Request");
        createIssueDialog = bindCreateIssueDialog();

        submitAndValidateCustomerRequestType(createIssueDialog, projectKey, "Desktop/Laptop support");
    }

    /**
     * Starts on "Incident", whose screen in this project has the field, and selects a value. It
     * then switches to "Service Request", whose screen lacks it. The value is not submitted, so
     * the issue ends with "No match" and no link.
     */
    @Test
    public void create_jira_issue_with_customer_request_type_set_but_not_on_submitted_screen() {
        String projectKey = notAllScreenedProjectFixture.get().getProjectKey();

        WrappedCreateIssueDialog createIssueDialog = selectProjectIssueTypeAndFillInASummary(loginAndOpenCreateIssueDialog(projectKey), notAllScreenedProjectFixture, "Incident");

        SingleSelect selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "");

        selectCustomerRequestType(selectCustomField, notAllScreenedProjectFixture, "Report a system problem");

        selectIssueType(createIssueDialog, notAllScreenedProjectFixture, "Service Request");
        createIssueDialog = bindCreateIssueDialog();

        submitAndValidateCustomerRequestType(createIssueDialog, projectKey, "No match", false);
    }

    /**
     * Moving to the screen without the field and back to "Incident" must bring the earlier
     * selection back. The create then stores "Report a system problem".
     */
    @Test
    public void create_jira_issue_with_customer_request_type_set_but_not_on_submitted_screen_and_switch_back_screen() {
        String projectKey = notAllScreenedProjectFixture.get().getProjectKey();

        WrappedCreateIssueDialog createIssueDialog = selectProjectIssueTypeAndFillInASummary(loginAndOpenCreateIssueDialog(projectKey), notAllScreenedProjectFixture, "Incident");

        SingleSelect selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "");

        selectCustomerRequestType(selectCustomField, notAllScreenedProjectFixture, "Report a system problem");

        // selectIssueType only uses the fixture to look up the issue type's name, so the name
        // found through projectFixture is chosen in this project's dialog.
        selectIssueType(createIssueDialog, projectFixture, "Service Request");
        createIssueDialog = bindCreateIssueDialog();

        selectIssueType(createIssueDialog, projectFixture, "Incident");
        createIssueDialog = bindCreateIssueDialog();

        selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "Report a system problem");

        submitAndValidateCustomerRequestType(createIssueDialog, projectKey, "Report a system problem");
    }

    /**
     * BASIC project: create with "IT Help" and "Computer support", then inline-edit the issue type
     * to "Service Request". The request type must show "No match" but keep its portal link. An
     * untouched edit keeps "No match", and inline-editing back to "IT Help" brings "Computer
     * support" back. The panel can then change it to "IT help".
     */
    @Test
    public void create_jira_issue_with_customer_request_type_then_inline_edit_no_match_edit_screen_allows_submit() {
        String projectKey = basicProjectFixture.get().getProjectKey();

        WrappedCreateIssueDialog createIssueDialog = selectProjectIssueTypeAndFillInASummary(loginAndOpenCreateIssueDialog(projectKey), basicProjectFixture, "IT Help");

        SingleSelect selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "");

        selectCustomerRequestType(selectCustomField, basicProjectFixture, "Computer support");

        ServiceDeskViewIssuePage serviceDeskViewIssuePage = submitAndValidateCustomerRequestType(createIssueDialog, projectKey, "Computer support");
        ServiceDeskDetailsSection serviceDeskDetailsSection = serviceDeskViewIssuePage.getServiceDeskDetailsSection();

        Assert.assertThat("Issue Type should be inline editable", serviceDeskDetailsSection.isIssueTypeInlineEditable(), is(true));

        // Inline edit Issue Type to Service Request
        serviceDeskViewIssuePage.setIssueTypeInlineEditValue("Service Request");
        // The final argument is true: the portal link stays even though the request type no longer
        // matches the issue type.
        assertRequestTypeInCustomerPortalPanel(serviceDeskViewIssuePage.getCustomerPortalPanel(), serviceDeskViewIssuePage.getIssueKey(), "No match", true);

        WrappedEditIssueDialog editIssueDialog = serviceDeskViewIssuePage.openEditIssue();

        SingleSelect editCustomerRequestType = getEditCustomerRequestTypeSingleSelect(editIssueDialog);
        assertCustomerRequestType(editCustomerRequestType, "No match");

        // Submitting the edit dialog without touching the "No match" select must not drop the link
        // or the hidden field on the details section.
        serviceDeskViewIssuePage = editIssueDialog.submitExpectingServiceDeskViewIssue(serviceDeskViewIssuePage.getIssueKey());
        assertRequestTypeInCustomerPortalPanel(serviceDeskViewIssuePage.getCustomerPortalPanel(), serviceDeskViewIssuePage.getIssueKey(), "No match", true);

        Poller.waitUntilTrue("Customer Request Type field is present but hidden on details section", serviceDeskViewIssuePage.getServiceDeskDetailsSection().isCustomerRequestTypeFieldPresentButHidden());

        // Now inline edit Issue Type to IT Help (and that sets the RT again)
        serviceDeskViewIssuePage.setIssueTypeInlineEditValue("IT Help");

        CustomerPortalPanel customerPortalPanel = serviceDeskViewIssuePage.getCustomerPortalPanel();
        assertRequestTypeInCustomerPortalPanel(customerPortalPanel, serviceDeskViewIssuePage.getIssueKey(), "Computer support", true);

        // Change the request type
        customerPortalPanel.changeRequestTypeTo(extractRequestType(basicProjectFixture, "IT help"));

        assertRequestTypeInCustomerPortalPanel(customerPortalPanel, serviceDeskViewIssuePage.getIssueKey(), "IT help", true);
    }

    /**
     * After the inline issue type change gives "No match", the edit dialog can pick "Employee
     * exit" and save it. Reopening the dialog must show "Employee exit" again, and saving once
     * more keeps it.
     */
    @Test
    public void create_jira_issue_with_customer_request_type_but_edit_after_made_no_match_can_change() {
        String projectKey = basicProjectFixture.get().getProjectKey();

        WrappedCreateIssueDialog createIssueDialog = selectProjectIssueTypeAndFillInASummary(loginAndOpenCreateIssueDialog(projectKey), basicProjectFixture, "IT Help");

        SingleSelect selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "");

        selectCustomerRequestType(selectCustomField, basicProjectFixture, "Computer support");

        ServiceDeskViewIssuePage serviceDeskViewIssuePage = submitAndValidateCustomerRequestType(createIssueDialog, projectKey, "Computer support");
        ServiceDeskDetailsSection serviceDeskDetailsSection = serviceDeskViewIssuePage.getServiceDeskDetailsSection();

        Assert.assertThat("Issue Type should be inline editable", serviceDeskDetailsSection.isIssueTypeInlineEditable(), is(true));

        // Inline edit Issue Type to Service Request
        serviceDeskViewIssuePage.setIssueTypeInlineEditValue("Service Request");
        assertRequestTypeInCustomerPortalPanel(serviceDeskViewIssuePage.getCustomerPortalPanel(), serviceDeskViewIssuePage.getIssueKey(), "No match", true);

        WrappedEditIssueDialog editIssueDialog = serviceDeskViewIssuePage.openEditIssue();

        SingleSelect editCustomerRequestType = getEditCustomerRequestTypeSingleSelect(editIssueDialog);
        assertCustomerRequestType(editCustomerRequestType, "No match");

        // The edit select is set through the same helper as the create select. That helper waits
        // until the shown value equals "Employee exit" before the dialog is submitted.
        selectCustomerRequestType(editCustomerRequestType, basicProjectFixture, "Employee exit");

        serviceDeskViewIssuePage = editIssueDialog.submitExpectingServiceDeskViewIssue(serviceDeskViewIssuePage.getIssueKey());
        assertRequestTypeInCustomerPortalPanel(serviceDeskViewIssuePage.getCustomerPortalPanel(), serviceDeskViewIssuePage.getIssueKey(), "Employee exit", true);

        Poller.waitUntilTrue("Customer Request Type field is present but hidden on details section", serviceDeskViewIssuePage.getServiceDeskDetailsSection().isCustomerRequestTypeFieldPresentButHidden());

        // Now Edit again and ensure value is what was selected
        editIssueDialog = serviceDeskViewIssuePage.openEditIssue();
        // The dialog was rebound by openEditIssue, so the select handle is looked up again rather
        // than reused from the earlier dialog.
        editCustomerRequestType = getEditCustomerRequestTypeSingleSelect(editIssueDialog);

        assertCustomerRequestType(editCustomerRequestType, "Employee exit");

        // Submit and ensure value is still as was
        serviceDeskViewIssuePage = editIssueDialog.submitExpectingServiceDeskViewIssue(serviceDeskViewIssuePage.getIssueKey());
        assertRequestTypeInCustomerPortalPanel(serviceDeskViewIssuePage.getCustomerPortalPanel(), serviceDeskViewIssuePage.getIssueKey(), "Employee exit", true);
    }


    /**
     * Passing an empty name to the portal panel's change must leave "Employee exit" in place.
     * After an inline change to "IT Help" gives "No match", clearing the select in the edit dialog
     * and saving removes both the portal link and the field from the details section.
     */
    @Test
    public void create_jira_issue_with_customer_request_type_then_edit_and_clear_value() {
        String projectKey = basicProjectFixture.get().getProjectKey();

        WrappedCreateIssueDialog createIssueDialog = selectProjectIssueTypeAndFillInASummary(loginAndOpenCreateIssueDialog(projectKey), basicProjectFixture, "Service Request");

        SingleSelect selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "");

        selectCustomerRequestType(selectCustomField, basicProjectFixture, "Employee exit");

        ServiceDeskViewIssuePage serviceDeskViewIssuePage = submitAndValidateCustomerRequestType(createIssueDialog, projectKey, "Employee exit");

        // Inline edit of RT is enabled for the Request Type in the Customer Portal Panel
        CustomerPortalPanel customerPortalPanel = serviceDeskViewIssuePage.getCustomerPortalPanel();
        Assert.assertThat("Can inline edit the customer request type", customerPortalPanel.isEnabledInlineEdit(), is(true));

        // Clear the Request Type
        customerPortalPanel.changeRequestTypeTo("");
        // The panel still reports "Employee exit" with a link. An empty change through the panel
        // does not clear the stored request type.
        assertRequestTypeInCustomerPortalPanel(customerPortalPanel, serviceDeskViewIssuePage.getIssueKey(), "Employee exit", true);

        ServiceDeskDetailsSection serviceDeskDetailsSection = serviceDeskViewIssuePage.getServiceDeskDetailsSection();

        Assert.assertThat("Issue Type should be inline editable", serviceDeskDetailsSection.isIssueTypeInlineEditable(), is(true));

        // Inline edit Issue Type to IT Help
        serviceDeskViewIssuePage.setIssueTypeInlineEditValue("IT Help");
        assertRequestTypeInCustomerPortalPanel(customerPortalPanel, serviceDeskViewIssuePage.getIssueKey(), "No match", true);

        WrappedEditIssueDialog editIssueDialog = serviceDeskViewIssuePage.openEditIssue();

        SingleSelect editCustomerRequestType = getEditCustomerRequestTypeSingleSelect(editIssueDialog);
        assertCustomerRequestType(editCustomerRequestType, "No match");

        // Clear the Request Type
        clearCustomerRequestType(editCustomerRequestType);

        serviceDeskViewIssuePage = editIssueDialog.submitExpectingServiceDeskViewIssue(serviceDeskViewIssuePage.getIssueKey());
        // False is expected only here: once the value is cleared through the edit dialog, the
        // panel reports "No match" without a portal link.
        assertRequestTypeInCustomerPortalPanel(serviceDeskViewIssuePage.getCustomerPortalPanel(), serviceDeskViewIssuePage.getIssueKey(), "No match", false);

        // Unlike the cases that keep a hidden field on the details section, after the clear the
        // field must be gone entirely.
        Poller.waitUntilFalse("Customer Request Type field is not present on Details section of view issue page", serviceDeskViewIssuePage.getServiceDeskDetailsSection().isCustomerRequestTypeFieldPresent());
    }

    /**
     * Toggling the issue type between "Service Request" and "IT Help" keeps "Computer support"
     * stored. Changing the issue type inside the edit dialog also brings it back, and saving keeps
     * it.
     */
    @Test
    public void create_jira_issue_with_customer_request_type_change_issue_type_but_value_retained() {
        String projectKey = basicProjectFixture.get().getProjectKey();

        WrappedCreateIssueDialog createIssueDialog = selectProjectIssueTypeAndFillInASummary(loginAndOpenCreateIssueDialog(projectKey), basicProjectFixture, "IT Help");

        SingleSelect selectCustomField = getCustomerRequestTypeSingleSelect(createIssueDialog);
        assertCustomerRequestType(selectCustomField, "");

        selectCustomerRequestType(selectCustomField, basicProjectFixture, "Computer support");

        ServiceDeskViewIssuePage serviceDeskViewIssuePage = submitAndValidateCustomerRequestType(createIssueDialog, projectKey, "Computer support");
        ServiceDeskDetailsSection serviceDeskDetailsSection = serviceDeskViewIssuePage.getServiceDeskDetailsSection();

        Assert.assertThat("Issue Type should be inline editable", serviceDeskDetailsSection.isIssueTypeInlineEditable(), is(true));

        // Inline edit Issue Type to Service Request
        serviceDeskViewIssuePage.setIssueTypeInlineEditValue("Service Request");
        CustomerPortalPanel customerPortalPanel = serviceDeskViewIssuePage.getCustomerPortalPanel();
        assertRequestTypeInCustomerPortalPanel(customerPortalPanel, serviceDeskViewIssuePage.getIssueKey(), "No match", true);

        // Inline edit Issue Type back to IT Help
        serviceDeskViewIssuePage.setIssueTypeInlineEditValue("IT Help");
        assertRequestTypeInCustomerPortalPanel(customerPortalPanel, serviceDeskViewIssuePage.getIssueKey(), "Computer support", true);

        // Inline edit Issue Type to Service Request AGAIN
        serviceDeskViewIssuePage.setIssueTypeInlineEditValue("Service Request");
        assertRequestTypeInCustomerPortalPanel(customerPortalPanel, serviceDeskViewIssuePage.getIssueKey(), "No match", true);

        WrappedEditIssueDialog editIssueDialog = serviceDeskViewIssuePage.openEditIssue();

        SingleSelect editCustomerRequestType = getEditCustomerRequestTypeSingleSelect(editIssueDialog);
        assertCustomerRequestType(editCustomerRequestType, "No match");

        editIssueDialog.setIssueType("IT Help");
        // Setting the issue type re-renders the edit dialog, so it is bound again through the page
        // binder before its select is looked up.
        editIssueDialog = product.getPageBinder().bind(WrappedEditIssueDialog.class);

        editCustomerRequestType = getEditCustomerRequestTypeSingleSelect(editIssueDialog);
        assertCustomerRequestType(editCustomerRequestType, "Computer support");

        serviceDeskViewIssuePage = editIssueDialog.submitExpectingServiceDeskViewIssue(serviceDeskViewIssuePage.getIssueKey());
        assertRequestTypeInCustomerPortalPanel(serviceDeskViewIssuePage.getCustomerPortalPanel(), serviceDeskViewIssuePage.getIssueKey(), "Computer support", true);

        Poller.waitUntilTrue("Customer Request Type field is present but hidden on details section", serviceDeskViewIssuePage.getServiceDeskDetailsSection().isCustomerRequestTypeFieldPresentButHidden());

    }

    /**
     * Shorthand for the common case where the created issue is expected to have a customer portal
     * link.
     */
    private ServiceDeskViewIssuePage submitAndValidateCustomerRequestType(CreateIssueDialog createIssueDialog, String projectKey, String requestType) {
        return submitAndValidateCustomerRequestType(createIssueDialog, projectKey, requestType, true);
    }

    /**
     * Submits the create dialog, which lands on the project's customers page. It takes the issue
     * key from the first entry of the header's recent issues menu and opens that issue's view
     * page. It then checks the portal panel, and polls the details section for the field's
     * presence, which depends on whether the request type is "No match".
     */
    private ServiceDeskViewIssuePage submitAndValidateCustomerRequestType(CreateIssueDialog createIssueDialog, String projectKey, String requestType, boolean expectedCustomerPortalLink) {
        CustomerAndOrganizationPage page = createIssueDialog.submit(CustomerAndOrganizationPage.class, projectKey);
        List<PageElement> elementsForRecentIssues = page.getHeader().getIssuesMenu().open().getElementsForRecentIssues();
        // Fails fast with a readable message if the menu is empty. Without this check,
        // Iterables.first below would give none and the test would fail with the less clear
        // RuntimeException.
        assertThat("Expect there to be atleast one recent issue that we just created", elementsForRecentIssues, not(IsEmptyCollection.empty()));

        // The first recent issue is taken as the one just created. option() turns a missing
        // data-issue-key attribute into none, so both the empty-menu and the missing-attribute
        // cases end in the same RuntimeException.
        String issueKey = Iterables.first(elementsForRecentIssues).flatMap(element -> option(element.getAttribute("data-issue-key"))).getOrThrow(() -> new RuntimeException("No issue key data attribute found"));

        final ServiceDeskViewIssuePage viewIssuePage = product.getPageBinder().navigateToAndBind(ServiceDeskViewIssuePage.class, issueKey);
        // The portal panel is bound on its own after navigation, rather than taken from
        // viewIssuePage, and is then checked with the expected request type and link flag.
        CustomerPortalPanel customerPortalPanel = product.getPageBinder().bind(CustomerPortalPanel.class);

        assertRequestTypeInCustomerPortalPanel(customerPortalPanel, issueKey, requestType, expectedCustomerPortalLink);
        ServiceDeskDetailsSection detailsSection = viewIssuePage.getServiceDeskDetailsSection();

        // The comparison ignores case, so "no match" takes this branch too. Any other value,
        // including an empty string, goes to the present-but-hidden branch. Polling waits for the
        // details section to finish rendering instead of checking only once.
        if (StringUtils.equalsIgnoreCase(requestType, "No match")) {
            Poller.waitUntilFalse("Customer Request Type field is not present on details section", detailsSection.isCustomerRequestTypeFieldPresent());
        } else {
            Poller.waitUntilTrue("Customer Request Type field is present but hidden on details section", detailsSection.isCustomerRequestTypeFieldPresentButHidden());

        }

        return viewIssuePage;
    }

    /**
     * Expects exactly the text "Invalid customer request value" as the single error reported for
     * the field's id.
     */
    private void assertSingleCustomerRequestTypeError(WrappedCreateIssueDialog createIssueDialog) {
        assertThat("Expect error on Request Type create validation", createIssueDialog.getSingleError(vpOriginCustomFieldId), is("Invalid customer request value"));
    }

    /**
     * Logs in as agent straight onto the project's customers page and opens the create dialog from
     * the header. The dialog is then bound as an issue-type create dialog.
     */
    private WrappedCreateIssueDialog loginAndOpenCreateIssueDialog(String projectKey) {
        final CustomerAndOrganizationPage agentPage = login(agent, CustomerAndOrganizationPage.class, projectKey);
        agentPage.getHeader().createIssue();

        return bindCreateIssueDialog();
    }

    /**
     * Called again after every issue type change, because the dialog re-renders and a page object
     * bound earlier describes the old form.
     */
    private WrappedCreateIssueDialog bindCreateIssueDialog() {
        return product.getPageBinder().bind(WrappedCreateIssueDialog.class, CreateIssueDialog.Type.ISSUE);
    }

    /**
     * Returns the name the fixture records for the issue type looked up by the given string, so
     * dialogs are driven with the fixture's names.
     */
    private String extractIssueType(SDProjectFixture sdProjectFixture, String issueType) {
        return sdProjectFixture.get().issueType(issueType).getName();
    }

    private String extractRequestType(SDProjectFixture sdProjectFixture, String requestType) {
        return sdProjectFixture.get().requestType(requestType).getName();
    }

    /**
     * Order matters here. The project comes first, then the issue type, then the dialog is bound
     * again. The summary goes into the re-rendered form; filling it before the rebind would write
     * into the form that the issue type change replaced.
     */
    private WrappedCreateIssueDialog selectProjectIssueTypeAndFillInASummary(WrappedCreateIssueDialog createIssueDialog, SDProjectFixture sdProjectFixture, String issueTypeName) {
        selectProject(createIssueDialog, sdProjectFixture);
        selectIssueType(createIssueDialog, sdProjectFixture, issueTypeName);
        WrappedCreateIssueDialog updatedCreateIssueDialog = bindCreateIssueDialog();

        // A 33-letter random alphabetic summary makes the summary of each created issue different.
        updatedCreateIssueDialog.fill("summary", RandomStringUtils.randomAlphabetic(33));

        return updatedCreateIssueDialog;
    }

    private void selectIssueType(WrappedCreateIssueDialog createIssueDialog, SDProjectFixture sdProjectFixture, String issueTypeName) {
        createIssueDialog.selectIssueType(extractIssueType(sdProjectFixture, issueTypeName));
    }

    private void selectProject(WrappedCreateIssueDialog createIssueDialog, SDProjectFixture sdProjectFixture) {
        createIssueDialog.selectProject(sdProjectFixture.get().getProjectName());
    }

    /**
     * Looks up the field by its custom field id in the current create dialog. It must be called
     * again after each rebind.
     */
    private SingleSelect getCustomerRequestTypeSingleSelect(WrappedCreateIssueDialog createIssueDialog) {
        return createIssueDialog.findSingleSelectCustomField(vpOriginCustomFieldId);
    }

    /**
     * Polls until the select's timed value equals expected, which tolerates the dialog updating
     * asynchronously. For an empty expected the message reads "Value should now show nothing for
     * Request Type"; for "Get IT help" it reads "Value should now show Get IT help for Request
     * Type".
     */
    private void assertCustomerRequestType(SingleSelect selectCustomField, String expected) {
        Poller.waitUntilEquals("Value should now show " + StringUtils.defaultIfEmpty(expected, "nothing") + " for Request Type", expected, selectCustomField.getTimedValue());
    }

    /**
     * Selects the name the fixture returns, then waits for the raw requestType argument to be
     * shown. That only passes when the fixture's name equals the argument, as in "Computer
     * support" → "Computer support".
     */
    private void selectCustomerRequestType(SingleSelect singleSelect, SDProjectFixture sdProjectFixture, String requestType) {
        singleSelect.select(extractRequestType(sdProjectFixture, requestType));
        assertCustomerRequestType(singleSelect, requestType);
    }

    /**
     * Clears the select and waits until it shows an empty value. Callers do this before changing
     * the issue type or submitting, so that no earlier choice is carried over.
     */
    private void clearCustomerRequestType(SingleSelect singleSelect) {
        singleSelect.clear();
        assertCustomerRequestType(singleSelect, "");
    }

    /**
     * Same lookup as for the create dialog, by the field id from setup, but in the edit dialog.
     */
    private SingleSelect getEditCustomerRequestTypeSingleSelect(WrappedEditIssueDialog editIssueDialog) {
        return editIssueDialog.findSingleSelectCustomField(vpOriginCustomFieldId);
    }


    /**
     * Checks the panel three ways, each checked once with no polling: the request type text, that
     * the request channel reads "JIRA", and whether a customer portal link is present. The issue
     * key is used only in the failure messages.
     */
    private void assertRequestTypeInCustomerPortalPanel(CustomerPortalPanel customerPortalPanel, String issueKey, String requestType, boolean expectedCustomerPortalLink) {
        assertThat("Customer Portal Panel displays expected Request Type for " + issueKey, customerPortalPanel.getRequestType(), is(requestType));
        assertThat("Customer Portal Panel displays JIRA Request Channel for " + issueKey, customerPortalPanel.getRequestChannel(), is("JIRA"));
        assertThat("Customer Portal Panel " + (expectedCustomerPortalLink ? "has" : "does not have") + " a link to view issue in customer portal for " + issueKey, customerPortalPanel.hasCustomerRequestLink(), is(expectedCustomerPortalLink));
    }
}

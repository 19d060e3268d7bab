/*
 * Checks end to end that the unsubscribe link in a Service Desk notification email stops further
 * notifications for that request. Each test creates a request through the backdoor REST clients
 * and confirms through the notification client that the recipient is subscribed. It then reads the
 * captured outgoing mail, pulls the HTML link with id "unsubscribe-link", and opens it in a
 * browser with no session. The test checks that the subscription is now off and that a tampered
 * copy of the link gets a 401. The class rule chain sets the feature flags, turns on outgoing mail
 * and switches notification mail to HTML around every test in the class.
 */
package it.com.tormevex.servicedesk.webdriver.subscription;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.customer.unsubscribe.UnsubscribeConfirmPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.client.organization.request.ShareParticipantsRequest;
import it.com.tormevex.servicedesk.client.requestnotification.NotificationSubscriptionClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class UnsubscribeNotificationTest extends BaseServiceDeskWebDriverTest {
    /**
     * Value written to user.notifications.mimetype so that mail bodies are HTML and
     * getHtmlMailContent can find the link by element id.
     */
    private static final String MIMETYPE_HTML = "html";

    /**
     * The base class rule is outermost, then the feature flags, outgoing mail and the mimetype
     * switch, so each setting is in place before the tests run and is undone in reverse order.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(BaseServiceDeskWebDriverTest.baseServiceDeskWebDriverClassRule)
            .around(new FeatureFlagRule(backdoor.getTestkit(),
                    Sets.newHashSet(
                            SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS()
                    ),
                    Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER())))
            .around(new OutgoingMailEnabledRule(mailSupport))
            .around((base, description) -> new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    // Switch notifications to HTML for the duration of the class, then restore the previous setting
                    final String mimeType = backdoor.applicationProperties().getString("user.notifications.mimetype");
                    try {
                        backdoor.applicationProperties().setString("user.notifications.mimetype", MIMETYPE_HTML);
                        // Runs the whole test class while the HTML mimetype is in effect.
                        base.evaluate();
                    } finally {
                        backdoor.applicationProperties().setString("user.notifications.mimetype", mimeType);
                    }
                }
            });


    @Rule
    public TestRule testRule = RuleChain
            .outerRule(baseServiceDeskWebDriverRule);

    @Fixture
    private final UserFixture customer = UserFixture.createUser().build();
    @Fixture
    private final UserFixture admin = UserFixture.createUser().build();
    /**
     * This user is not added to the project directly and reaches the request only through the
     * organization's membership.
     */
    @Fixture
    private final UserFixture memberOfOrg = UserFixture.createUser().build();

    @Fixture
    private final SDProjectFixture sdProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    /**
     * Links memberOfOrg to sdProject, and its org id is what shareRequestToOrg sends when sharing
     * the request.
     */
    @Fixture
    private final CustomerOrganizationFixture organization = CustomerOrganizationFixture.newOrganization()
            .name("Org 1")
            .project(sdProject)
            .user(memberOfOrg)
            .build();

    /**
     * Email links are built from jira.baseurl, so it must point at the running instance;
     * unsubscribeFromLink strips this same base to get a relative path.
     */
    @BeforeClass
    public static void setupClass() {
        backdoor.applicationProperties().setString("jira.baseurl", product.getProductInstance().getBaseUrl());
    }

    @Test
    public void unsubscribe_from_email() {
        // The request is created as the customer, and the assertion below expects that user to be
        // subscribed with no explicit subscribe call.
        final CustomerRequestDTO response = createRequest(customer);
        final String issueId = String.valueOf(response.getIssueId());

        final boolean statusBeforeUnsubscibe = isUserSubscribedToEmail(customer.get(), issueId);
        Assert.assertTrue("User should be subscribed to issue", statusBeforeUnsubscibe);

        // The subject filter is "confirmed", which picks the request-created mail sent to the
        // customer.
        final String unsubscribeLink = getUnsubscribeLink(customer, "confirmed");
        unsubscribeFromLink(unsubscribeLink);
        final boolean statusAfterUnsubscibe = isUserSubscribedToEmail(customer.get(), issueId);
        Assert.assertFalse("User should be unsubscribed from issue", statusAfterUnsubscibe);

        // Replays the already used link with extra characters appended and expects a 401.
        unsubscribeFromInvalidTokenLink(unsubscribeLink);
    }

    @Test
    public void memberOfOrg_can_unsubscribe_from_email() {
        final CustomerRequestDTO request = createRequest(admin);
        final String issueId = String.valueOf(request.getIssueId());
        final String issueKey = request.getIssueKey();
        // Sharing with the organization comes before the explicit subscribe call, which is made as
        // memberOfOrg.
        shareRequestToOrg(admin, issueKey, Lists.newArrayList(organization));
        subscribeToRequest(issueId, memberOfOrg);

        final boolean statusBeforeUnsubscibe = isUserSubscribedToEmail(memberOfOrg.get(), issueId);
        Assert.assertTrue("User should be subscribed to issue", statusBeforeUnsubscibe);

        // The admin's comment causes a mail whose subject contains "comment", and that mail holds
        // the link for memberOfOrg.
        addComment(admin, issueKey, "this is a comment");
        final String unsubscribeLink = getUnsubscribeLink(memberOfOrg, "comment");
        unsubscribeFromLink(unsubscribeLink);
        final boolean statusAfterUnsubscibe = isUserSubscribedToEmail(memberOfOrg.get(), issueId);
        Assert.assertFalse("User should be unsubscribed from issue", statusAfterUnsubscibe);

        unsubscribeFromInvalidTokenLink(unsubscribeLink);
    }

    /**
     * Matches on the exact name and takes the first hit, and throws a RuntimeException when no
     * request type has that name.
     */
    private RequestTypeResponse getRequestTypeByName(final ProjectResponse project, final String name) {
        return project.getRequestTypeResponses().stream()
                .filter(requestType -> requestType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }

    /**
     * The client acts as the given user; a Left means the check failed, and Assert.fail throws, so
     * right().get() is reached only on a Right.
     */
    private boolean isUserSubscribedToEmail(final UserResponse user, final String issueId) {
        final NotificationSubscriptionClient notificationSubscriptionClient = backdoor.requestNotificationClient();
        notificationSubscriptionClient.asUser(user);
        final Either<ClientResponse, Boolean> response = notificationSubscriptionClient.isSubscribed(issueId);

        if(response.isLeft()) {
            Assert.fail("Failed to check user subscription status");
        }

        return response.right().get();
    }

    /**
     * Removing every cookie ends the browser session, so the unsubscribe link is opened as an
     * anonymous visitor.
     */
    private void logOutExistingUser() {
        product.getTester().getDriver().manage().deleteAllCookies();
    }

    /**
     * Binds the confirm page to the path the browser was sent to, which makes the test fail if
     * that page does not load. The callers ignore the returned page.
     */
    private UnsubscribeConfirmPage unsubscribeFromLink(String url) {
        logOutExistingUser();

        product.getTester().getDriver().navigate().to(url);

        // If the link begins with the base URL, only the path and query remain. Otherwise the URL
        // is left unchanged.
        String relativePath = url.replace(environmentData().getBaseUrl().toString(), "");

        return product.getPageBinder().bind(UnsubscribeConfirmPage.class, relativePath);
    }

    private void unsubscribeFromInvalidTokenLink(String url) {
        logOutExistingUser();

        String relativePath = url.replace(environmentData().getBaseUrl().toString(), "");
        RestClient restClient = new RestClient(environmentData().getBaseUrl().toExternalForm(), "");

        // Tampering with the token must be rejected as unauthorized
        Either<ClientResponse, String> responseStringEither = restClient.getString(relativePath + "adfc");
        // A Left is the error response; it must be exactly 401, not any other failure.
        Assert.assertTrue(responseStringEither.isLeft());
        Assert.assertTrue(responseStringEither.left().get().getStatus() == 401);
    }

    /**
     * The query selects one email by a lower-case subject substring. The link must be present, and
     * its href must contain "jwt".
     */
    private String getUnsubscribeLink(UserFixture user, String query) {
        Option<Document> email = getEmailForCustomer(user, query);
        Assert.assertTrue("Expect request created confirm to be delivered to customer", email.isDefined());
        Document emailDoc = email.get();
        Element unsubscribeLink = emailDoc.getElementById("unsubscribe-link");
        String url = unsubscribeLink.attr("href");
        Assert.assertTrue("Expect unsubscription link must have the token", url.contains("jwt"));
        return url;
    }


    /**
     * flushQueue runs before reading so that pending notifications are delivered. The subject is
     * lower-cased but the query is not, so callers must pass lower-case text. The result is none
     * when the user has no mail or no subject matches.
     */
    private Option<Document> getEmailForCustomer(final UserFixture user, final String query) {
        mailSupport.flushQueue();
        final List<MimeMessage> messages = mailSupport.getMessagesForEmail(user.get().getEmail());
        if (messages.isEmpty()) {
            return Option.none();
        }

        final Optional<Document> messageOptional = messages.stream()
                .filter(message -> {
                    try {
                        return message.getSubject().toLowerCase().contains(query);
                    } catch (MessagingException e) {
                        // The Predicate lambda cannot throw the checked MessagingException, so it
                        // is wrapped.
                        throw new RuntimeException(e);
                    }
                })
                .map(mailSupport::getHtmlMailContent)
                .findFirst();

        return Option.option(messageOptional.orElse(null));

    }

    /**
     * Logs in as the given user and creates a "Get IT help" request with a fixed summary, a
     * description and no extra field values.
     */
    private CustomerRequestDTO createRequest(final UserFixture user) {
        final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.loginAs(user.get().getUsername(), user.get().getPassword());
        return customerRequestClient.createRequest(sdProject.get().getServiceDeskId(),
                getRequestTypeByName(sdProject.get(), "Get IT help").getId(),
                "I need some help",
                Option.some("Wifi is broken"),
                new HashMap<>());
    }

    /**
     * Turns each organization fixture into its org id and shares the request as the given user.
     * The callers ignore the returned Either.
     */
    private Either<ClientResponse, Map> shareRequestToOrg(UserFixture user, String issueKey, List<CustomerOrganizationFixture> organizations) {
        ShareParticipantsRequest shareRequest = new ShareParticipantsRequest();
        shareRequest.setOrganisationIds(
                organizations.stream()
                        .map(org -> org.get().getOrgId())
                        .collect(Collectors.toList()));

        return backdoor.shareParticipantsClient()
                .asUser(user.get())
                .share(issueKey, shareRequest);
    }

    private void subscribeToRequest(String issueId, UserFixture user) {
        backdoor.requestNotificationClient().asUser(user.get());
        backdoor.requestNotificationClient().subscribe(issueId);
    }

    /**
     * Unlike createRequest, this logs in with only a username.
     */
    private void addComment(UserFixture user, String issueKey, String commentContent) {
        backdoor.customerRequestClient().loginAs(user.get().getUsername());
        backdoor.customerRequestClient().commentRequest(issueKey, commentContent, true);
    }
}

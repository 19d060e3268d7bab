/*
 * Checks that the instance-wide notification upgrade creates the expected default system rule
 * sets, and that a second run leaves the same result. The class rule chain restores a data set
 * without default notification rules and then applies the organization-participants feature flag.
 * Before each test, setup builds backdoor clients that all act as admin. The test runs the
 * upgrade, checks each project's active system rule set names against the expected list, then runs
 * the upgrade again and repeats the same check.
 */
package it.com.tormevex.servicedesk.rest.notifications;

import com.atlassian.collectors.CollectorsUtil;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.proxy.RuleSetResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.NotificationsBackdoorClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.NoDefaultNotificationRulesDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RestClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleSetBackdoorClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class NotificationUpgradeTaskManagerTest extends BaseServiceDeskIntegrationTest {
    private NotificationsBackdoorClient notificationsBackdoorClient;
    private RuleSetBackdoorClient ruleSetBackdoorClient;

    /**
     * RuleChain makes the data restore the outer rule, so the data is restored before the
     * feature-flag rule runs, and the flag rule is undone before the outer rule finishes.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor,
                NoDefaultNotificationRulesDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor,
                Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS().featureKey())));

    @Before
    public void setup() {
        // Both the automation backdoor client and the notifications client are given admin
        // credentials before any test body calls them.
        RestClient backdoorClient =
            new RestClient(baseUrl(), "/rest/servicedesk/automation/backdoor/1");
        notificationsBackdoorClient = backdoor.notificationsBackdoorClient();
        ruleSetBackdoorClient = new RuleSetBackdoorClient(backdoorClient);
        backdoorClient.as("admin", Option.some("admin"));
        notificationsBackdoorClient.as("admin", Option.some("admin"));

        backdoor.asyncUpgradeTaskClient().as("admin");
    }

    @Test
    public void upgradeInstance__should_upgrade_projects_and_be_idempotent() {
        notificationsBackdoorClient.upgradeInstance();
        forAllProjects(this::assertDefaultRulesAreCreated);
        notificationsBackdoorClient.upgradeInstance();
        forAllProjects(this::assertDefaultRulesAreCreated);
    }

    /**
     * Because the helper keeps only expected names, in expected order, equality holds only when
     * every expected name is present among the project's active system rule sets.
     */
    private void assertDefaultRulesAreCreated(String projectKey) {
        ImmutableList<String> foundRules = getNotificationRulesForProject(projectKey);
        MatcherAssert.assertThat(foundRules, Is.is(NotificationDefaultRuleTestHelper.EXPECTED_RULE_NAMES));
    }

    private ImmutableList<String> getNotificationRulesForProject(final String projectKey) {
        final List<String> allRuleSetNames = getSystemRuleNames(projectKey);

        // Iterating the expected list rather than the fetched one keeps the result in expected
        // order, so the list comparison does not depend on how the server orders rule sets; other
        // system rule set names are dropped.
        return NotificationDefaultRuleTestHelper.EXPECTED_RULE_NAMES.stream()
                .filter(allRuleSetNames::contains)
                .collect(CollectorsUtil.toImmutableList());
    }

    private ImmutableList<String> getSystemRuleNames(String projectKey) {
        // Taking the right side of the Either fails the test with an exception when the backdoor
        // call produced a left (error) value.
        return ruleSetBackdoorClient.getActiveRuleSetsByProject(projectKey)
                .right().get()
                .getRuleSetResponses()
                .stream()
                .filter(RuleSetResponse::isSystemRuleSet)
                .map(RuleSetResponse::getName)
                .collect(CollectorsUtil.toImmutableList());
    }

    private void forAllProjects(Consumer<String> assertFunction) {
        // The assertion runs only for the single project key KUDOS.
        Collections.singletonList("KUDOS").stream().forEach(assertFunction);
    }
}

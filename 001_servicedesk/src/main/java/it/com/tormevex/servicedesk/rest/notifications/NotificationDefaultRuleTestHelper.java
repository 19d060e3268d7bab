/*
 * Holds the names of the nine default notification rules and checks that a list of rule responses
 * carries exactly these names.
 */
package it.com.tormevex.servicedesk.rest.notifications;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.NotificationDefaultRuleResponse;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;

import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

public class NotificationDefaultRuleTestHelper
{
    /**
     * Order is irrelevant because the names are compared with containsInAnyOrder.
     */
    static final List<String> EXPECTED_RULE_NAMES = ImmutableList.<String>builder()
            .add("sd.notification.default.rule.comment.added.name")
            .add("sd.notification.default.rule.comment.edited.name")
            .add("sd.notification.default.rule.issue.reopened.name")
            .add("sd.notification.default.rule.issue.created.name")
            .add("sd.notification.default.rule.issue.resolved.name")
            .add("sd.notification.default.rule.request.participant.added.name")
            .add("sd.notification.default.rule.request.organisation.added.name")
            .add("sd.notification.default.rule.approval.required.name")
            .add("sd.notification.default.rule.customer.visible.status.change.name")
            .build();


    /**
     * Maps responses to their rule names. containsInAnyOrder needs each expected name matched by
     * one distinct item and no extra items, so a duplicate or unknown name fails. The size check
     * then restates the count of nine.
     */
    static void assertDefaultRules(List<NotificationDefaultRuleResponse> ruleResponses)
    {
        final List<String> resultNames = ruleResponses.stream()
                .map(NotificationDefaultRuleResponse::getRuleName)
                .collect(Collectors.toList());

        assertThat(resultNames, Matchers.containsInAnyOrder(EXPECTED_RULE_NAMES.toArray()));
        assertThat(resultNames.size(), is(EXPECTED_RULE_NAMES.size()));
    }
}

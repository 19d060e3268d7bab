/*
 * Turns every notification rule of a project on or off through the REST clients and stops at the
 * first failed call. setEnableAllNotificationRules switches both clients to the given user and
 * reads the project's rule list through the settings client. For each rule it fetches the full
 * rule and writes it back with its configuration data unchanged and only the enabled flag
 * replaced. A Left holding the failing ClientResponse is passed back to the caller, and any rules
 * updated before the failure stay changed.
 */
package it.com.tormevex.servicedesk.rest.outgoingemail.util;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.client.outgoingemail.NotificationRuleClient;
import it.com.tormevex.servicedesk.client.outgoingemail.OutgoingEmailSettingsClient;
import it.com.tormevex.servicedesk.client.outgoingemail.request.NotificationRuleRequest;
import it.com.tormevex.servicedesk.client.outgoingemail.response.OutgoingEmailRuleResponse;

import java.util.List;

public class NotificationTestUtil {

    private final OutgoingEmailSettingsClient outgoingEmailSettingsClient;
    private final NotificationRuleClient notificationRuleClient;

    public NotificationTestUtil(OutgoingEmailSettingsClient outgoingEmailSettingsClient,
                                NotificationRuleClient notificationRuleClient) {

        this.outgoingEmailSettingsClient = outgoingEmailSettingsClient;
        this.notificationRuleClient = notificationRuleClient;
    }

    /**
     * Both clients keep the user set here, so later calls made through the same client instances
     * also run as this user.
     */
    public Either<ClientResponse, Unit> setEnableAllNotificationRules(UserResponse user, long projectId, String projectKey, boolean setEnabled) {
        this.outgoingEmailSettingsClient.asUser(user);
        this.notificationRuleClient.asUser(user);

        // flatMap runs the updates only if reading the rule list succeeded; otherwise the Left
        // from that read is returned unchanged.
        return this.outgoingEmailSettingsClient.getNotificationRules(projectId)
                .flatMap(response -> updateRuleEnabledStates(projectKey, response.getOutgoingEmailRules(), setEnabled));
    }

    private Either<ClientResponse, Unit> updateRuleEnabledStates(String projectKey, List<OutgoingEmailRuleResponse> outgoingEmailRules, boolean setEnabled) {
        // An empty rule list makes no calls and falls through to a Right.
        for (OutgoingEmailRuleResponse response : outgoingEmailRules) {
            // update each rule individually, if one fails just return the failure
            Either<ClientResponse, Unit> updateResult = this.updateRuleEnabledState(projectKey, response.getId(), setEnabled);
            if (updateResult.isLeft()) {
                return updateResult;
            }
        }

        return Either.right(Unit.Unit());
    }

    private Either<ClientResponse, Unit> updateRuleEnabledState(String projectKey, long ruleSetId, boolean setEnabled) {
        // The rule is read first so its existing configuration data can be sent back with the
        // update. The id passed to updateRule is taken from the fetched rule's ruleSetId.
        return this.notificationRuleClient.getRule(projectKey, ruleSetId)
                .flatMap(response -> this.notificationRuleClient.updateRule(projectKey, response.getRuleSetId(), new NotificationRuleRequest(response.getConfigurationData(), setEnabled)));
    }

}

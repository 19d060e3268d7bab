/*
 * Holds the string keys and REST path prefixes that the automation integration tests use to name
 * rule components. Each public complete key is a plugin key, a colon and a module key, built by
 * string concatenation from private module-key constants. Most complete keys use the automation
 * modules plugin key as their prefix; the send-notification key uses the notifications plugin key
 * instead. Tests pass these keys as the module key and as the "action-id" value when configuring a
 * THEN step.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.infrastructure;

/**
 * Each private module key sits above the public key that concatenates it, because Java rejects a
 * forward reference by simple name inside a static field initializer.
 */
public class Constants {
    /**
     * Plugin-key prefix shared by every complete key below except the send-notification one.
     */
    public static final String SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin";

    /**
     * Prefix used only for the send-notification complete key.
     */
    public static final String NOTIFICATIONS_MODULE_KEY = "com.atlassian.servicedesk.servicedesk-notifications-plugin";

    /**
     * REST path prefixes for the automation API and its test backdoor; both end in a version
     * segment of 1.
     */
    public static final String AUTOMATION_PATH = "/rest/servicedesk/automation/1";
    public static final String AUTOMATION_BACKDOOR_PATH = "/rest/servicedesk/automation/backdoor/1";

    // =========================================================
    // Then action constants
    // =========================================================

    private static final String ALERT_THEN_ACTION_MODULE_KEY = "alert-user-action";
    /**
     * Resolves to the automation plugin key followed by ":alert-user-action";
     * AlertUserThenActionTest uses it both as the THEN module key and as the "action-id" entry.
     */
    public static final String ALERT_THEN_ACTION_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ALERT_THEN_ACTION_MODULE_KEY;

    private static final String LINKED_ISSUE_JQL_IF_CONDITION_MODULE_KEY = "linked-issue-jql-if-condition";
    /**
     * Keys under this heading cover if-conditions as well as THEN actions; each pairs the same
     * plugin prefix with its own module key.
     */
    public static final String LINKED_ISSUE_JQL_IF_CONDITION_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + LINKED_ISSUE_JQL_IF_CONDITION_MODULE_KEY;

    private static final String ISSUE_JQL_IF_CONDITION_MODULE_KEY = "jql-if-condition";
    public static final String ISSUE_JQL_IF_CONDITION_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ISSUE_JQL_IF_CONDITION_MODULE_KEY;

    private static final String LINK_TYPE_IF_CONDITION_MODULE_KEY = "link-type-if-condition";
    public static final String LINK_TYPE_IF_CONDITION_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + LINK_TYPE_IF_CONDITION_MODULE_KEY;

    private static final String COMMENT_ACTION_MODULE_KEY = "servicedesk-comment-action";
    public static final String COMMENT_ACTION_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + COMMENT_ACTION_MODULE_KEY;

    private static final String COMMENT_VISIBILITY_IF_CONDITION_MODULE_KEY = "sd-comment-visibility-if-condition";
    /**
     * The public name drops the IF_CONDITION part that the private module-key name carries, but it
     * is built the same way.
     */
    public static final String COMMENT_VISIBILITY_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + COMMENT_VISIBILITY_IF_CONDITION_MODULE_KEY;

    private static final String COMMENT_CONTAINS_IF_CONDITION_MODULE_KEY = "comment-string-matcher-if-condition";
    public static final String COMMENT_CONTAINS_IF_CONDITION_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + COMMENT_CONTAINS_IF_CONDITION_MODULE_KEY;

    private static final String USER_TYPE_IF_CONDITION_MODULE_KEY ="sd-user-role-if-condition";
    public static final String USER_TYPE_IF_CONDITION_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + USER_TYPE_IF_CONDITION_MODULE_KEY;

    private static final String TRANSITION_ISSUE_ACTION_MODULE_KEY ="workflow-transition-action";
    public static final String TRANSITION_ISSUE_ACTION_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + TRANSITION_ISSUE_ACTION_MODULE_KEY;

    private static final String REQUEST_TYPE_THEN_ACTION_MODULE_KEY ="servicedesk-request-type-action";
    public static final String REQUEST_TYPE_THEN_ACTION_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + REQUEST_TYPE_THEN_ACTION_MODULE_KEY;


    // =========================================================
    // When events constants
    // =========================================================

    private static final String ISSUE_RESOLUTION_WHEN_HANDLER_KEY ="issue-resolution-changed-automation-rule-when-handler";
    /**
     * Keys under this heading mix WHEN handlers with if-conditions tied to those events, all on
     * the automation plugin prefix.
     */
    public static final String ISSUE_RESOLUTION_WHEN_HANDLER_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ISSUE_RESOLUTION_WHEN_HANDLER_KEY;

    private static final String ISSUE_RESOLUTION_IF_CONDITION_KEY = "issue-resolution-changed-if-condition";
    public static final String ISSUE_RESOLUTION_IF_CONDITION_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ISSUE_RESOLUTION_IF_CONDITION_KEY;

    private static final String ISSUE_STATUS_TRANSITIONED_WHEN_HANDLER_KEY ="issue-status-transitioned-automation-rule-when-handler";
    public static final String ISSUE_STATUS_TRANSITIONED_WHEN_HANDLER_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ISSUE_STATUS_TRANSITIONED_WHEN_HANDLER_KEY;

    private static final String CUSTOMER_VISIBLE_STATUS_CHANGE_IF_CONDITION_MODULE_KEY = "customer-visible-status-change-if-condition";
    public static final String CUSTOMER_VISIBLE_STATUS_CHANGE_IF_CONDITION_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + CUSTOMER_VISIBLE_STATUS_CHANGE_IF_CONDITION_MODULE_KEY;

    private static final String APPROVAL_REQUIRED_WHEN_HANDLER_KEY ="approval-required-when-handler";
    public static final String APPROVAL_REQUIRED_WHEN_HANDLER_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + APPROVAL_REQUIRED_WHEN_HANDLER_KEY;

    private static final String ISSUE_COMMENTED_WHEN_HANDLER_KEY = "servicedesk-commented-automation-rule-when-handler";
    public static final String ISSUE_COMMENTED_WHEN_HANDLER_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ISSUE_COMMENTED_WHEN_HANDLER_KEY;

    private static final String SEND_NOTIFICATION_THEN_ACTION_KEY = "servicedesk-send-notification-action";
    /**
     * Only complete key built on the notifications plugin prefix, so its value starts with that
     * plugin's key rather than the automation one.
     */
    public static final String SEND_NOTIFICATION_THEN_ACTION_COMPLETE_KEY = NOTIFICATIONS_MODULE_KEY + ":" + SEND_NOTIFICATION_THEN_ACTION_KEY;

    private static final String EDIT_ISSUE_THEN_ACTION_KEY = "edit-issue-action";
    /**
     * EditIssueThenActionTest uses this key both as the module key passed to setupThenTest and as
     * the "action-id" value in the THEN data.
     */
    public static final String EDIT_ISSUE_THEN_ACTION_COMPLETE_KEY = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + EDIT_ISSUE_THEN_ACTION_KEY;
}

/*
 * Holds the string constants that integration tests use to reach automation: two REST path
 * prefixes and fully qualified module keys. Each public complete key is a plugin key, a colon and
 * a short module key, so the private short keys exist only to be joined into the public ones.
 * Every value is a compile-time constant expression, so classes that read these fields get the
 * string inlined and must be recompiled when a value here changes.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.infrastructure;

/**
 * Defines any keys used in the tests
 *
 */
public class Constants {

    //module keys
    public static final String SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY
            = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin";
    /**
     * Plugin key prefix for the notifications plugin; in this class only the send-notification
     * complete key is built from it.
     */
    public static final String NOTIFICATIONS_MODULE_KEY = "com.atlassian.servicedesk.servicedesk-notifications-plugin";
    /**
     * Plugin key prefix for approvals; here it is used only to build the auto-answer approval key.
     */
    public static final String APPROVAL_MODULE_KEY = "com.atlassian.servicedesk.approvals-plugin";

    //rest paths
    public static final String AUTOMATION_PATH = "/rest/servicedesk/automation/1";
    /**
     * Differs from AUTOMATION_PATH only by the extra backdoor segment before the version, so the
     * two prefixes must not be swapped.
     */
    public static final String AUTOMATION_BACKDOOR_PATH = "/rest/servicedesk/automation/backdoor/1";

    //Alert The User algorithm given data
    private static final String ALERT_THEN_ACTION_MODULE_KEY = "alert-user-action";
    /**
     * Worked example of the pattern every complete key follows: the modules plugin key, then ':',
     * then 'alert-user-action', giving
     * com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:alert-user-action.
     */
    public static final String ALERT_THEN_ACTION_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ALERT_THEN_ACTION_MODULE_KEY;

    //Linked Issue JQL if algorithm given data
    private static final String LINKED_ISSUE_JQL_IF_CONDITION_MODULE_KEY = "linked-issue-jql-if-condition";
    /**
     * The ':' separator is what splits plugin key from module key; dropping it would merge the two
     * into one string that matches neither.
     */
    public static final String LINKED_ISSUE_JQL_IF_CONDITION_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + LINKED_ISSUE_JQL_IF_CONDITION_MODULE_KEY;

    //JQL if algorithm given data
    private static final String ISSUE_JQL_IF_CONDITION_MODULE_KEY = "jql-if-condition";
    /**
     * Shares the plugin prefix with the linked-issue key above and differs only in its module
     * part, 'jql-if-condition' against 'linked-issue-jql-if-condition'.
     */
    public static final String ISSUE_JQL_IF_CONDITION_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ISSUE_JQL_IF_CONDITION_MODULE_KEY;

    //Link Type if algorithm given data
    private static final String LINK_TYPE_IF_CONDITION_MODULE_KEY = "link-type-if-condition";
    public static final String LINK_TYPE_IF_CONDITION_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + LINK_TYPE_IF_CONDITION_MODULE_KEY;

    //Comment then action
    private static final String COMMENT_ACTION_MODULE_KEY = "servicedesk-comment-action";
    /**
     * Module part is 'servicedesk-comment-action' under the automation modules plugin, not under
     * the notifications plugin.
     */
    public static final String COMMENT_ACTION_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + COMMENT_ACTION_MODULE_KEY;

    //Comment visibility if condition
    private static final String COMMENT_VISIBILITY_IF_CONDITION_MODULE_KEY = "sd-comment-visibility-if-condition";
    /**
     * The field name lacks the IF_CONDITION suffix used by its neighbours, but the value still
     * ends in 'sd-comment-visibility-if-condition'.
     */
    public static final String COMMENT_VISIBILITY_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + COMMENT_VISIBILITY_IF_CONDITION_MODULE_KEY;

    //Comment contains if condition
    private static final String COMMENT_CONTAINS_IF_CONDITION_MODULE_KEY = "comment-string-matcher-if-condition";
    public static final String COMMENT_CONTAINS_IF_CONDITION_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + COMMENT_CONTAINS_IF_CONDITION_MODULE_KEY;

    //User has type if condition
    private static final String USER_TYPE_IF_CONDITION_MODULE_KEY = "sd-user-role-if-condition";
    /**
     * Module part is 'sd-user-role-if-condition', so the value names a user role even though the
     * field says user type.
     */
    public static final String USER_TYPE_IF_CONDITION_COMPLETE_KEY =
            SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + USER_TYPE_IF_CONDITION_MODULE_KEY;

    //Transition then action
    private static final String TRANSITION_ISSUE_ACTION_MODULE_KEY = "workflow-transition-action";
    /**
     * Resolves to the modules plugin key followed by ':workflow-transition-action'.
     */
    public static final String TRANSITION_ISSUE_ACTION_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + TRANSITION_ISSUE_ACTION_MODULE_KEY;

    //Request type then action
    private static final String REQUEST_TYPE_THEN_ACTION_MODULE_KEY = "servicedesk-request-type-action";
    public static final String REQUEST_TYPE_THEN_ACTION_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + REQUEST_TYPE_THEN_ACTION_MODULE_KEY;

    //Resolution when handler
    private static final String ISSUE_RESOLUTION_WHEN_HANDLER_KEY = "issue-resolution-changed-automation-rule-when-handler";
    /**
     * The when-handler and if-condition resolution keys below share a prefix and differ only in
     * their module suffix, so a test must pick the right one for the slot it fills.
     */
    public static final String ISSUE_RESOLUTION_WHEN_HANDLER_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ISSUE_RESOLUTION_WHEN_HANDLER_KEY;

    //Resolution if condition
    private static final String ISSUE_RESOLUTION_IF_CONDITION_KEY = "issue-resolution-changed-if-condition";
    public static final String ISSUE_RESOLUTION_IF_CONDITION_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ISSUE_RESOLUTION_IF_CONDITION_KEY;

    //Status transition when handler
    private static final String ISSUE_STATUS_TRANSITIONED_WHEN_HANDLER_KEY = "issue-status-transitioned-automation-rule-when-handler";
    /**
     * Complete key for the status-transitioned when handler, built the same way as the resolution
     * when handler above.
     */
    public static final String ISSUE_STATUS_TRANSITIONED_WHEN_HANDLER_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ISSUE_STATUS_TRANSITIONED_WHEN_HANDLER_KEY;

    //Customer visible status change if condition
    private static final String CUSTOMER_VISIBLE_STATUS_CHANGE_IF_CONDITION_MODULE_KEY = "customer-visible-status-change-if-condition";
    /**
     * Module part is 'customer-visible-status-change-if-condition' under the automation modules
     * plugin.
     */
    public static final String CUSTOMER_VISIBLE_STATUS_CHANGE_IF_CONDITION_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + CUSTOMER_VISIBLE_STATUS_CHANGE_IF_CONDITION_MODULE_KEY;

    //Approval required when handler
    private static final String APPROVAL_REQUIRED_WHEN_HANDLER_KEY = "approval-required-when-handler";
    /**
     * Although approval-related, this key is built from the automation modules plugin key, not
     * from APPROVAL_MODULE_KEY.
     */
    public static final String APPROVAL_REQUIRED_WHEN_HANDLER_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + APPROVAL_REQUIRED_WHEN_HANDLER_KEY;

    //Comment issued when handler
    private static final String ISSUE_COMMENTED_WHEN_HANDLER_KEY = "servicedesk-commented-automation-rule-when-handler";
    /**
     * The commented and comment-edited when-handler keys differ only in 'commented' against
     * 'comment-edited' in the module part.
     */
    public static final String ISSUE_COMMENTED_WHEN_HANDLER_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ISSUE_COMMENTED_WHEN_HANDLER_KEY;

    //Comment edited when handler
    private static final String ISSUE_COMMENT_EDITED_WHEN_HANDLER_KEY = "servicedesk-comment-edited-automation-rule-when-handler";
    public static final String ISSUE_COMMENT_EDITED_WHEN_HANDLER_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + ISSUE_COMMENT_EDITED_WHEN_HANDLER_KEY;

    //Send notification then action
    private static final String SEND_NOTIFICATION_THEN_ACTION_KEY = "servicedesk-send-notification-action";
    /**
     * Unlike the keys above, this one is prefixed with NOTIFICATIONS_MODULE_KEY, so it resolves
     * under the notifications plugin rather than the automation modules plugin.
     */
    public static final String SEND_NOTIFICATION_THEN_ACTION_COMPLETE_KEY
            = NOTIFICATIONS_MODULE_KEY + ":" + SEND_NOTIFICATION_THEN_ACTION_KEY;

    //Edit issue then action
    private static final String EDIT_ISSUE_THEN_ACTION_KEY = "edit-issue-action";
    /**
     * Back under the automation modules plugin prefix, with module part 'edit-issue-action'.
     */
    public static final String EDIT_ISSUE_THEN_ACTION_COMPLETE_KEY
            = SERVICE_DESK_AUTOMATION_MODULES_PLUGIN_KEY + ":" + EDIT_ISSUE_THEN_ACTION_KEY;

    //Auto answer approval then action
    private static final String AUTO_ANSWER_THEN_ACTION_KEY = "auto-answer-approval-action";
    /**
     * Second key outside the automation modules plugin: it joins APPROVAL_MODULE_KEY and
     * 'auto-answer-approval-action'.
     */
    public static final String AUTO_ANSWER_THEN_ACTION_COMPLETE_KEY
            = APPROVAL_MODULE_KEY + ":" + AUTO_ANSWER_THEN_ACTION_KEY;
}

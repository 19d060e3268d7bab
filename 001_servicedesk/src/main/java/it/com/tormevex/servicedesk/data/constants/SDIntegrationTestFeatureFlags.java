/*
 * Turns Service Desk feature keys into testkit FeatureFlag objects for integration tests. Each key
 * is held in a private constant, and a public static method with the same name wraps it through
 * FeatureFlag.featureFlag, so callers receive a flag object rather than the string. Four further
 * keys are public strings with no wrapping method. Each accessor calls FeatureFlag.featureFlag
 * anew. The class holds no fields beyond these final string constants.
 */
package it.com.tormevex.servicedesk.data.constants;

import com.atlassian.jira.testkit.client.model.FeatureFlag;

/**
 * Every member is static, so the class is used without creating an instance.
 */
public class SDIntegrationTestFeatureFlags {

    /**
     * Private, so a raw key leaves the class only through its accessor. Changing a key string here
     * changes what the matching accessor returns.
     */
    private static final String CUSTOMER_PORTAL_TRANSITIONS = "sd.customer.portal.transitions";
    private static final String CUSTOMER_PORTAL_TRANSITIONS_CONFIG = "sd.customer.portal.transitions.config";
    private static final String HELP_CENTER_AGENT_ANNOUNCEMENT = "sd.customer.portal.help.center.agent.announcement";
    private static final String PORTAL_AGENT_ANNOUNCEMENT = "sd.customer.portal.project.agent.announcement";
    private static final String CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER = "sd.custom.email.notifications.cut.over";
    private static final String CUSTOM_EMAIL_NOTIFICATIONS_STYLING = "sd.custom.email.notifications.styling";
    private static final String CUSTOM_EMAIL_NOTIFICATIONS_MANAGE_LANGUAGE = "sd.custom.email.notifications.manage.language";
    private static final String APPROVAL_WHEN_HANDLER = "sd.approval.requested.when.handler";
    private static final String CUSTOMER_ORG_GROUP_PARTICIPANTS = "sd.customer.orgs.group.participants";
    private static final String HELP_CENTER_CUSTOMER_SIGNUP = "sd.portal.help.center.customer.signup";
    /**
     * The key text does not follow the constant name; it ends in "secondary.email". Code matching
     * on the key must use this string.
     */
    private static final String HELP_CENTER_CUSTOMER_SIGNUP_HONEYPOT = "sd.portal.help.center.customer.signup.secondary.email";
    private static final String NEW_PROJECT_TEMPLATES = "sd.new.project.templates";
    private static final String WORKLOAD_REPORT_PAGINATOR = "sd.workload.report.paginator";
    private static final String AUTO_ANSWER_APPROVAL = "sd.automation.then.action.auto.answer.approval";
    /**
     * Likewise, the key says "password.helper" while the constant speaks of a description dialog.
     */
    private static final String PASSWORD_POLICY_DESCRIPTION_DIALOG = "sd.password.helper.dialog";
    /**
     * This key matches the constant name with dots for underscores after the "sd." prefix:
     * CUSTOMER_ORG_LIST_PAGE_LAZY_SEARCH becomes "sd.customer.org.list.page.lazy.search".
     */
    private static final String CUSTOMER_ORG_LIST_PAGE_LAZY_SEARCH = "sd.customer.org.list.page.lazy.search";
    private static final String USE_SEARCH_BY_PERMISSIONS = "sd.use.search.by.permissions";
    private static final String OUTSIDER_COMMENTS = "sd.email.outsider.comments";
    private static final String CUSTOM_EMAIL_STRIPPING_RULES = "sd.custom.email.stripping.rules";
    private static final String WHO_CREATE_CUSTOMERS_BY_EMAIL_SETTING = "sd.who.create.customers.by.email.setting";
    /**
     * The key ends in "export" even though the constant speaks of copying.
     */
    private static final String SLA_CONFIGURATION_COPYING = "sd.sla.configurations.export";
    private static final String CANNED_RESPONSES = "sd.canned.responses";
    private static final String CANNED_RESPONSES_VARIABLE_SUBSTITUTION = "sd.canned.responses.variable.substitution";
    private static final String CUSTOMER_REQUEST_TYPE_CREATE_EDIT_SCREENS = "sd.customer.request.type.create.edit.screens";
    private static final String VALIDATE_REPORTER_FEEDBACK_TOKEN = "sd.customer.feedback.validate.reporter.on.token";
    private static final String OFF_THREAD_ON_COMPLETION_EVENTS = "sd.internal.base.off.thread.on.completion.events";
    /**
     * The only key here outside the "sd." and "sla." prefixes; it sits under "jira.".
     */
    private static final String RENDERER_CONSIDER_VARIABLE_FORMAT_FEATURE = "jira.renderer.consider.variable.format";
    private static final String WORKING_HOURS_NEW_PAGE = "sd.workinghours.new.page";
    private static final String DISMISS_ALL_MISCONFIGURATION_WARNINGS_SETTING = "sd.dismiss.all.misconfiguration.warnings.setting";
    /**
     * These two keys start with "sla." and lack the "sd." prefix the others use.
     */
    private static final String SLA_IMPROVED_REQUEST_HANDLING = "sla.improved.request.handling";
    private static final String SLA_ONLY_PAUSE_WHEN_STARTED = "sla.will.only.be.paused.if.they.are.already.started";
    private static final String NO_FORMAT_RENDERER = "sd.inline.noformat.renderer";

    /**
     * Plain keys, for callers that pass the key itself to the feature control.
     */
    public static final String SHARED_PORTALS_REDO = "sd.shared.portals.redo";
    /**
     * No accessor method exists for these four keys. A caller that needs a FeatureFlag must wrap
     * them itself with FeatureFlag.featureFlag.
     */
    public static final String ADVANCE_PORTAL_BRANDING = "sd.advance.portal.branding";
    public static final String EMAIL_PLATFORM_INTEGRATION = "sd.email.platform.integration";
    public static final String ATLASSIAN_ID_INTEGRATION = "sd.aid.integration";


    /**
     * Inside the method, the bare name refers to the private String field, not to the method
     * itself, because Java keeps field and method names in separate namespaces. Every accessor
     * below relies on the same rule.
     */
    public static FeatureFlag CUSTOMER_PORTAL_TRANSITIONS() {
        return FeatureFlag.featureFlag(CUSTOMER_PORTAL_TRANSITIONS);
    }

    public static FeatureFlag CUSTOMER_PORTAL_TRANSITIONS_CONFIG() {
        return FeatureFlag.featureFlag(CUSTOMER_PORTAL_TRANSITIONS_CONFIG);
    }

    public static FeatureFlag HELP_CENTER_AGENT_ANNOUNCEMENT() {
        return FeatureFlag.featureFlag(HELP_CENTER_AGENT_ANNOUNCEMENT);
    }

    public static FeatureFlag PORTAL_AGENT_ANNOUNCEMENT() {
        return FeatureFlag.featureFlag(PORTAL_AGENT_ANNOUNCEMENT);
    }

    /**
     * The three custom email notification accessors share the "sd.custom.email.notifications."
     * stem and differ only in the last part of the key.
     */
    public static FeatureFlag CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER() {
        return FeatureFlag.featureFlag(CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER);
    }

    public static FeatureFlag CUSTOM_EMAIL_NOTIFICATIONS_STYLING() {
        return FeatureFlag.featureFlag(CUSTOM_EMAIL_NOTIFICATIONS_STYLING);
    }

    public static FeatureFlag CUSTOM_EMAIL_NOTIFICATIONS_MANAGE_LANGUAGE() {
        return FeatureFlag.featureFlag(CUSTOM_EMAIL_NOTIFICATIONS_MANAGE_LANGUAGE);
    }

    /**
     * The key inserts "requested" between the words the constant name uses.
     */
    public static FeatureFlag APPROVAL_WHEN_HANDLER() {
        return FeatureFlag.featureFlag(APPROVAL_WHEN_HANDLER);
    }

    public static FeatureFlag CUSTOMER_ORG_GROUP_PARTICIPANTS() {
        return FeatureFlag.featureFlag(CUSTOMER_ORG_GROUP_PARTICIPANTS);
    }

    /**
     * The honeypot variant below wraps a separate key string from this plain signup flag.
     */
    public static FeatureFlag HELP_CENTER_CUSTOMER_SIGNUP() {
        return FeatureFlag.featureFlag(HELP_CENTER_CUSTOMER_SIGNUP);
    }

    public static FeatureFlag HELP_CENTER_CUSTOMER_SIGNUP_HONEYPOT() {
        return FeatureFlag.featureFlag(HELP_CENTER_CUSTOMER_SIGNUP_HONEYPOT);
    }

    public static FeatureFlag NEW_PROJECT_TEMPLATES() {
        return FeatureFlag.featureFlag(NEW_PROJECT_TEMPLATES);
    }

    public static FeatureFlag WORKLOAD_REPORT_PAGINATOR() {
        return FeatureFlag.featureFlag(WORKLOAD_REPORT_PAGINATOR);
    }

    /**
     * The key carries an "automation.then.action." stem ahead of the constant's words.
     */
    public static FeatureFlag AUTO_ANSWER_APPROVAL() {
        return FeatureFlag.featureFlag(AUTO_ANSWER_APPROVAL);
    }

    public static FeatureFlag PASSWORD_POLICY_DESCRIPTION_DIALOG() {
        return FeatureFlag.featureFlag(PASSWORD_POLICY_DESCRIPTION_DIALOG);
    }

    public static FeatureFlag CUSTOMER_ORG_LIST_PAGE_LAZY_SEARCH() {
        return FeatureFlag.featureFlag(CUSTOMER_ORG_LIST_PAGE_LAZY_SEARCH);
    }

    public static FeatureFlag USE_SEARCH_BY_PERMISSIONS() {
        return FeatureFlag.featureFlag(USE_SEARCH_BY_PERMISSIONS);
    }

    /**
     * The key adds an "email." segment that the constant name lacks.
     */
    public static FeatureFlag OUTSIDER_COMMENTS() {
        return FeatureFlag.featureFlag(OUTSIDER_COMMENTS);
    }

    public static FeatureFlag CUSTOM_EMAIL_STRIPPING_RULES() {
        return FeatureFlag.featureFlag(CUSTOM_EMAIL_STRIPPING_RULES);
    }

    public static FeatureFlag WHO_CREATE_CUSTOMERS_BY_EMAIL_SETTING() {
        return FeatureFlag.featureFlag(WHO_CREATE_CUSTOMERS_BY_EMAIL_SETTING);
    }

    public static FeatureFlag SLA_CONFIGURATION_COPYING() {
        return FeatureFlag.featureFlag(SLA_CONFIGURATION_COPYING);
    }

    /**
     * This accessor and the variable substitution one below wrap two distinct keys. The second key
     * extends the first's text with ".variable.substitution".
     */
    public static FeatureFlag CANNED_RESPONSES() {
        return FeatureFlag.featureFlag(CANNED_RESPONSES);
    }

    public static FeatureFlag CANNED_RESPONSES_VARIABLE_SUBSTITUTION() {
        return FeatureFlag.featureFlag(CANNED_RESPONSES_VARIABLE_SUBSTITUTION);
    }

    public static FeatureFlag CUSTOMER_REQUEST_TYPE_CREATE_EDIT_SCREENS() {
        return FeatureFlag.featureFlag(CUSTOMER_REQUEST_TYPE_CREATE_EDIT_SCREENS);
    }

    public static FeatureFlag VALIDATE_REPORTER_FEEDBACK_TOKEN() {
        return FeatureFlag.featureFlag(VALIDATE_REPORTER_FEEDBACK_TOKEN);
    }

    /**
     * The key places this flag under "sd.internal.base.".
     */
    public static FeatureFlag OFF_THREAD_ON_COMPLETION_EVENTS() {
        return FeatureFlag.featureFlag(OFF_THREAD_ON_COMPLETION_EVENTS);
    }

    public static FeatureFlag RENDERER_CONSIDER_VARIABLE_FORMAT_FEATURE() {
        return FeatureFlag.featureFlag(RENDERER_CONSIDER_VARIABLE_FORMAT_FEATURE);
    }

    public static FeatureFlag WORKING_HOURS_NEW_PAGE() {
        return FeatureFlag.featureFlag(WORKING_HOURS_NEW_PAGE);
    }

    public static FeatureFlag DISMISS_ALL_MISCONFIGURATION_WARNINGS_SETTING() {
        return FeatureFlag.featureFlag(DISMISS_ALL_MISCONFIGURATION_WARNINGS_SETTING);
    }

    public static FeatureFlag SLA_IMPROVED_REQUEST_HANDLING() {
        return FeatureFlag.featureFlag(SLA_IMPROVED_REQUEST_HANDLING);
    }

    public static FeatureFlag SLA_ONLY_PAUSE_WHEN_STARTED() {
        return FeatureFlag.featureFlag(SLA_ONLY_PAUSE_WHEN_STARTED);
    }

    /**
     * The key says "inline.noformat" while the constant and method say NO_FORMAT_RENDERER.
     */
    public static FeatureFlag NO_FORMAT_RENDERER() {
        return FeatureFlag.featureFlag(NO_FORMAT_RENDERER);
    }

}

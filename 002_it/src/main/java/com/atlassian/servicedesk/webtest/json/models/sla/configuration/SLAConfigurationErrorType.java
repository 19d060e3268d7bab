// Product test framework (own code): the kinds of error or warning an SLA configuration upload or validation reports.
package com.atlassian.servicedesk.webtest.json.models.sla.configuration;

public enum SLAConfigurationErrorType {
    TIME_METRIC,
    JQL_WARNING,
    CALENDAR_CREATION,
    CALENDAR_CONDITIONS_WARNING,
    REPORT_WARNING
}

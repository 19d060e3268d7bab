// Product test framework (own code): one error or warning of an SLA configuration upload or validation.
package com.atlassian.servicedesk.webtest.json.models.sla.configuration;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.Objects;

/**
 * Can be read from an answer or built fluently. Because equals covers every field, a built error
 * matches a read one only when all seven values agree, the warning flag included.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SLAConfigurationError {
    @JsonProperty private SLAConfigurationErrorType type;
    @JsonProperty private String field;
    @JsonProperty private String value;
    @JsonProperty private String message;
    @JsonProperty private String timeMetricName;
    /**
     * A primitive int, so an error that names no metric reads, and is built, as 0.
     */
    @JsonProperty private int timeMetricId;
    @JsonProperty private boolean warning;

    public static SLAConfigurationError builder() { return new SLAConfigurationError(); }
    public SLAConfigurationError build() { return this; }

    public SLAConfigurationError setType(SLAConfigurationErrorType type) { this.type = type; return this; }
    public SLAConfigurationError setField(String field) { this.field = field; return this; }
    public SLAConfigurationError setValue(String value) { this.value = value; return this; }
    public SLAConfigurationError setMessage(String message) { this.message = message; return this; }
    public SLAConfigurationError setTimeMetricName(String timeMetricName) { this.timeMetricName = timeMetricName; return this; }
    public SLAConfigurationError setTimeMetricId(int timeMetricId) { this.timeMetricId = timeMetricId; return this; }
    public SLAConfigurationError setWarning(boolean warning) { this.warning = warning; return this; }

    public SLAConfigurationErrorType getType() { return type; }
    public String getField() { return field; }
    public String getValue() { return value; }
    public String getMessage() { return message; }
    public int getTimeMetricId() { return timeMetricId; }

    @Override
    public boolean equals(Object o) {
        // Accepts only this class or a subclass; null and any other type give false.
        if (!(o instanceof SLAConfigurationError)) return false;
        SLAConfigurationError other = (SLAConfigurationError) o;
        // type is an enum, so == is exact. Strings go through Objects.equals, so two null fields
        // match. timeMetricName takes part in equality even though it has no getter.
        return type == other.type && Objects.equals(field, other.field) && Objects.equals(value, other.value)
                && Objects.equals(message, other.message) && Objects.equals(timeMetricName, other.timeMetricName)
                && timeMetricId == other.timeMetricId && warning == other.warning;
    }

    /**
     * Hashes the same seven fields that equals compares, so equal errors always produce the same
     * hash.
     */
    @Override
    public int hashCode() { return Objects.hash(type, field, value, message, timeMetricName, timeMetricId, warning); }

    @Override
    public String toString() {
        // For type JQL_WARNING, field "jql", value "x", message "m", metric "T" with id 2 and
        // warning set, the text is "JQL_WARNING(jql, x, m, T#2, warning)". Unset strings print as
        // "null", and the warning suffix is left off when the flag is false.
        return type + "(" + field + ", " + value + ", " + message + ", " + timeMetricName + "#" + timeMetricId + (warning ? ", warning" : "") + ")";
    }
}

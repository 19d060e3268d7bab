/*
 * Maps each service desk project template constant to the short type string that value() returns.
 */
package it.com.tormevex.servicedesk.util;

public enum SDTemplateType {

    PROJECT_TEMPLATE_ITIL("ITIL"),
    PROJECT_TEMPLATE_CLASSIC("CLASSIC");

    String type;
    SDTemplateType(String type) {
        this.type = type;
    }
    String value() {
        return type;
    }
}

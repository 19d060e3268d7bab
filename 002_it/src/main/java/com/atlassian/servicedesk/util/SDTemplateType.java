// Product test framework (own code): the project templates a test project can be created from.
package com.atlassian.servicedesk.util;

public enum SDTemplateType {
    BASIC, CLASSIC, CUSTOMER_SUPPORT, ITIL, ITILV2
}

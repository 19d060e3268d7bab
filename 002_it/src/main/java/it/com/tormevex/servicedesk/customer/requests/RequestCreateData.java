/*
 * Describes one portal request to create: portal, request type, reporter and field values keyed by
 * field id.
 */
package it.com.tormevex.servicedesk.customer.requests;

import java.util.Map;

public interface RequestCreateData {
    int getPortalId();

    int getRequestTypeId();

    String getReporter();

    Map<String, String> getRequestParams();
}

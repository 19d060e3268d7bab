/*
 * Supplies the four values AllRequestDataHelper forwards to the backdoor create call.
 */
package it.com.tormevex.servicedesk.customer.requests;

import java.util.Map;

public interface RequestCreateData {

    int getPortalId();

    int getRequestTypeId();

    String getReporter();

    Map<String, String> getRequestParams();

}

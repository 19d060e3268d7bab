// Page object (own code): the request type filter of the all-requests page; a request type is named "portalId/requestTypeId".
package com.atlassian.servicedesk.customer.allreqfilter;

public class RequestTypesAuiDropDown extends AuiDropDown {
    public RequestTypesAuiDropDown(String name) {
        super(name);
    }

    public void selectRequestType(String portalAndRequestTypeId) {
        select(portalAndRequestTypeId);
    }
}

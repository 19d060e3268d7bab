// Page object (own code): the reporter filter of the all-requests page.
package com.atlassian.servicedesk.customer.allreqfilter;

public class ReporterAuiDropDown extends AuiDropDown {
    public ReporterAuiDropDown(String name) {
        super(name);
    }

    public void selectCreatedByMe() {
        select("owned");
    }

    public void selectWhereIamParticipant() {
        select("participant");
    }

    public void selectCreatedByAnyone() {
        select("all");
    }
}

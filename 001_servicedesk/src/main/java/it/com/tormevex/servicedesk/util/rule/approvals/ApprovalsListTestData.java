/*
 * Picks a random count from 1 to 3 for each request category when an instance is built. Its
 * getters add those counts into the totals a test expects, so the expectations match the data
 * seeded from the same instance. For example, pending counts 2, 1 and 3 give 6 pending, and adding
 * approve 1 and reject 2 gives 9 in history.
 */
package it.com.tormevex.servicedesk.util.rule.approvals;

import java.util.Random;

public class ApprovalsListTestData {
    /**
     * Declared before the counts, so it is already set when their initializers call randomNumb in
     * textual order.
     */
    private final int MAX_RANDOM_BOUND = 3;

    //These variables represent number of requests with different requesttype and approver

    public final int NUMB_REQ_ITHELP_PORTAL_SD_PENDING_ADMIN = randomNumb();
    public final int NUMB_REQ_NEWACCOUNT_PORTAL_SD_PENDING_ADMIN = randomNumb();
    public final int NUMB_REQ_REPORTPROBLEM_PORTAL_ALLFIELD_PENDING_ADMIN = randomNumb();


    public final int NUMB_REQ_ITHELP_PORTAL_SD_PENDING_NOT_ADMIN = randomNumb();
    public final int NUMB_REQ_ITHELP_PORTAL_SD_APPROVE_ADMIN = randomNumb();
    public final int NUMB_REQ_ITHELP_PORTAL_SD_REJECT_ADMIN = randomNumb();
    public final int NUMB_REQ_ITHELP_PORTAL_SD_NO_APPROVAL_ADMIN = randomNumb();



    /**
     * Sums the three pending categories; getAdmin_Pending_Approval returns the same sum.
     */
    public int getNumbOf_MyPendingApproval_AnyRequestType() {
        return NUMB_REQ_ITHELP_PORTAL_SD_PENDING_ADMIN + NUMB_REQ_NEWACCOUNT_PORTAL_SD_PENDING_ADMIN + NUMB_REQ_REPORTPROBLEM_PORTAL_ALLFIELD_PENDING_ADMIN;
    }

    public int getNumbOf_MyHistoryApproval_AnyRequestType() {
        return getNumbOf_MyPendingApproval_AnyRequestType() + NUMB_REQ_ITHELP_PORTAL_SD_APPROVE_ADMIN + NUMB_REQ_ITHELP_PORTAL_SD_REJECT_ADMIN;
    }

    public int getNumbOf_Req_ItHelp_Portal_SD_MyPendingApproval() {

        return NUMB_REQ_ITHELP_PORTAL_SD_PENDING_ADMIN;
    }

    public int getNumbOf_Req_ReportProblem_Portal_Allfield_MyPendingApproval() {

        return NUMB_REQ_REPORTPROBLEM_PORTAL_ALLFIELD_PENDING_ADMIN;
    }

    /**
     * Sums only the IT help categories across pending, approved and rejected, e.g. 2 + 1 + 2 = 5.
     */
    public int getNumbOf_MyHistoryApproval_AnyReqtype_SearchFilter_With_Req_ITHelp_Summary() {
        return NUMB_REQ_ITHELP_PORTAL_SD_PENDING_ADMIN + NUMB_REQ_ITHELP_PORTAL_SD_APPROVE_ADMIN + NUMB_REQ_ITHELP_PORTAL_SD_REJECT_ADMIN;
    }
    public int getAdmin_Pending_Approval(){
        return NUMB_REQ_ITHELP_PORTAL_SD_PENDING_ADMIN + NUMB_REQ_NEWACCOUNT_PORTAL_SD_PENDING_ADMIN + NUMB_REQ_REPORTPROBLEM_PORTAL_ALLFIELD_PENDING_ADMIN;
    }
    public int getAdmin_Approval(){
        return getAdmin_Pending_Approval() + NUMB_REQ_ITHELP_PORTAL_SD_APPROVE_ADMIN + NUMB_REQ_ITHELP_PORTAL_SD_REJECT_ADMIN;
    }

    /**
     * nextInt(3) returns 0 to 2, and the +1 shifts that to 1 to 3, so no category is ever empty. A
     * new Random is made on each call.
     */
    private int randomNumb() {
        // a number from 1 to MAX_RANDOM_BOUND
        Random random = new Random();

        return random.nextInt(MAX_RANDOM_BOUND) + 1;
    }

}

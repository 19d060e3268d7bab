/*
 * Holds one random request count per data group, fixed when the object is built, plus derived
 * totals that tests compare with lists on screen. Each count lies between 1 and 3, so every group
 * has at least one request.
 */
package it.com.tormevex.servicedesk.util.rule.approvals;

import java.util.Random;

public class ApprovalsListTestData
{
    /**
     * A constant initializer makes this a compile-time constant, so it is set before the count
     * fields below call randomNumb().
     */
    private final int MAX_RANDOM_BOUND = 3;


    public final int NUMB_REQ_ITHELP_PORTAL_SD_PENDING_ADMIN = randomNumb();

    public final int NUMB_REQ_NEWACCOUNT_PORTAL_SD_PENDING_ADMIN = randomNumb();

    public final int NUMB_REQ_REPORTPROBLEM_PORTAL_ALLFIELD_PENDING_ADMIN = randomNumb();

    public final int NUMB_REQ_ITHELP_PORTAL_SD_PENDING_NOT_ADMIN = randomNumb();

    public final int NUMB_REQ_ITHELP_PORTAL_SD_APPROVE_ADMIN = randomNumb();

    public final int NUMB_REQ_ITHELP_PORTAL_SD_REJECT_ADMIN = randomNumb();

    public final int NUMB_REQ_ITHELP_PORTAL_SD_NO_APPROVAL_ADMIN = randomNumb();

    /**
     * Adds only the three pending groups with "admin" as approver. The "agent" pending group and
     * the group with no approval are left out, e.g. 2 + 1 + 3 = 6.
     */
    public int getNumbOf_MyPendingApproval_AnyRequestType()
    {
        return NUMB_REQ_ITHELP_PORTAL_SD_PENDING_ADMIN + NUMB_REQ_NEWACCOUNT_PORTAL_SD_PENDING_ADMIN + NUMB_REQ_REPORTPROBLEM_PORTAL_ALLFIELD_PENDING_ADMIN;
    }

    /**
     * Adds the approved and rejected groups to the pending total. Continuing the example with 1
     * approved and 2 rejected gives 6 + 1 + 2 = 9.
     */
    public int getNumbOf_MyHistoryApproval_AnyRequestType()
    {
        return getNumbOf_MyPendingApproval_AnyRequestType() + NUMB_REQ_ITHELP_PORTAL_SD_APPROVE_ADMIN + NUMB_REQ_ITHELP_PORTAL_SD_REJECT_ADMIN;
    }

    public int getNumbOf_Req_ItHelp_Portal_SD_MyPendingApproval()
    {
        return NUMB_REQ_ITHELP_PORTAL_SD_PENDING_ADMIN;
    }

    public int getNumbOf_Req_ReportProblem_Portal_Allfield_MyPendingApproval()
    {
        return NUMB_REQ_REPORTPROBLEM_PORTAL_ALLFIELD_PENDING_ADMIN;
    }

    /**
     * Counts only IT help groups with an "admin" approval, whether pending, approved or rejected.
     */
    public int getNumbOf_MyHistoryApproval_AnyReqtype_SearchFilter_With_Req_ITHelp_Summary()
    {
        return NUMB_REQ_ITHELP_PORTAL_SD_PENDING_ADMIN + NUMB_REQ_ITHELP_PORTAL_SD_APPROVE_ADMIN + NUMB_REQ_ITHELP_PORTAL_SD_REJECT_ADMIN;
    }

    /**
     * Uses the same sum as getNumbOf_MyPendingApproval_AnyRequestType.
     */
    public int getAdmin_Pending_Approval()
    {
        return NUMB_REQ_ITHELP_PORTAL_SD_PENDING_ADMIN + NUMB_REQ_NEWACCOUNT_PORTAL_SD_PENDING_ADMIN + NUMB_REQ_REPORTPROBLEM_PORTAL_ALLFIELD_PENDING_ADMIN;
    }

    public int getAdmin_Approval()
    {
        return getAdmin_Pending_Approval() + NUMB_REQ_ITHELP_PORTAL_SD_APPROVE_ADMIN + NUMB_REQ_ITHELP_PORTAL_SD_REJECT_ADMIN;
    }

    private int randomNumb()
    {
        Random random = new Random();
        // nextInt(3) returns 0 to 2, and the + 1 shifts the range to 1 to 3.
        return random.nextInt(MAX_RANDOM_BOUND) + 1;
    }

}

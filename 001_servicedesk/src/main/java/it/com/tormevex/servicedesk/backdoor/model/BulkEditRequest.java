/*
 * Carries a request type id and a list of issue ids as a JSON body; Jackson reads the private
 * fields directly because field visibility is set to ANY.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BulkEditRequest
{
    /**
     * The -1 and empty-list defaults are always replaced by the constructor, which stores the
     * caller's list as given, null included.
     */
    private Integer requestTypeId = -1;
    private List<Long> issueIds = new ArrayList<>();

    public BulkEditRequest(Integer requestTypeId, List<Long> issueIds)
    {
        this.requestTypeId = requestTypeId;
        this.issueIds = issueIds;
    }

    public Integer getRequestTypeId()
    {
        return requestTypeId;
    }

    public List<Long> getIssueIds()
    {
        return issueIds;
    }
}

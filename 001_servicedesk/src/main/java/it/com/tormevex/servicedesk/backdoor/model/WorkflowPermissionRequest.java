/*
 * Immutable triple of an issue key, a permission and a username, sent as a JSON body through its
 * getters.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class WorkflowPermissionRequest
{
    private final String issueKey;
    private final String permission;
    /**
     * The constructor checks none of the three strings, so empty or null values pass straight into
     * the JSON.
     */
    private final String username;

    public WorkflowPermissionRequest(final String issueKey, final String permission, final String username)
    {
        this.issueKey = issueKey;
        this.permission = permission;
        this.username = username;
    }

    public String getIssueKey()
    {
        return issueKey;
    }

    public String getPermission()
    {
        return permission;
    }

    public String getUsername()
    {
        return username;
    }
}

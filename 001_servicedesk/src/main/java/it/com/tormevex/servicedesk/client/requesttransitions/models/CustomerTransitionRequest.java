/*
 * Jackson payload for a customer transition that names an issue key, a transition id and a
 * comment. Jackson reads and writes the public fields directly, and the empty constructor lets it
 * create instances.
 */
package it.com.tormevex.servicedesk.client.requesttransitions.models;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class CustomerTransitionRequest
{
    public String issueKey;
    public int transitionId;
    public String comment;

    public CustomerTransitionRequest()
    {
    }

    public CustomerTransitionRequest(String issueKey, int transitionId, String comment)
    {
        this.issueKey = issueKey;
        this.transitionId = transitionId;
        this.comment = comment;
    }
}

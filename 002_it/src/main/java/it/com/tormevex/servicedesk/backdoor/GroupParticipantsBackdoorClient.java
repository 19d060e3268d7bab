// Own backdoor client: the group participants custom field and the group participants of an issue.
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.fugue.Either;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collection;
import java.util.List;

public class GroupParticipantsBackdoorClient extends RestClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/groupparticipants";

    public GroupParticipantsBackdoorClient(JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public void registerCustomFields()
    {
        postJSONNoContentNoResponse("/customfields");
    }

    public long getGroupParticipantsCFId()
    {
        return getLong("/customfield/id").right().get();
    }

    public void addJiraGroups(List<String> groupNames)
    {
        postJSONNoResponse("/jiragroups", groupNames);
    }

    public Either<ClientResponse, Collection> getGroups(String issueKey)
    {
        return getJSON("/issue/" + issueKey, Collection.class);
    }

    /** Answers every group the issue has afterwards. */
    public Either<ClientResponse, Collection> addGroups(String issueKey, List<String> groupNames)
    {
        return postJSON("/issue/" + issueKey + "/add", groupNames, Collection.class);
    }

    /** Answers the groups that remain on the issue. */
    public Either<ClientResponse, Collection> removeGroups(String issueKey, List<String> groupNames)
    {
        return postJSON("/issue/" + issueKey + "/remove", groupNames, Collection.class);
    }
}

/*
 * Sets up incoming-email channels and feeds emails into them through the backdoor under
 * /rest/backdoor/1/email/incoming. Simple lookups are GETs that put ids in the path and parse the
 * body as Long or String. Issue creation, commenting and channel setup POST JSON requests and
 * parse typed responses. Every one returns the client's Either, with the ClientResponse on the
 * left on failure. Mailbox connectivity checks go through a separate client built from the stored
 * environment.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.model.EmailChannelResponse;
import it.com.tormevex.servicedesk.backdoor.model.IssueViaEmailResponse;
import it.com.tormevex.servicedesk.rest.incomingEmail.IncomingEmailChannelRequest;
import it.com.tormevex.servicedesk.rest.incomingEmail.IncomingEmailCommentRequest;
import it.com.tormevex.servicedesk.rest.incomingEmail.IncomingEmailIssueRequest;

public class IncomingEmailBackDoorClient extends RestClient {
    /**
     * Kept only so that testMailboxConnectivity can build its helper client.
     */
    private final JIRAEnvironmentData env;

    public IncomingEmailBackDoorClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/backdoor/1/email/incoming");
        this.env = env;
    }

    /**
     * Narrows the return type so that chained calls keep this subclass; the user is set with an
     * empty Option as the second argument.
     */
    @Override
    public IncomingEmailBackDoorClient as(final String userName) {
        as(userName, Option.<String>none());
        return this;
    }


    /**
     * Both ids become path segments, e.g. project 10 and request type 3 give /setup/10/3; the body
     * is read as a Long.
     */
    public Either<ClientResponse, Long> setUp(long projectId, long requestTypeId) {
        return getLong("/setup/" + projectId + "/" + requestTypeId);
    }

    public Either<ClientResponse, String> cleanUp(long emailChannelSettings) {
        return getString("/cleanup/" + emailChannelSettings);
    }

    public Either<ClientResponse, Long> getMailServerId(long settingId) {
        return getLong("/mailServer/" + settingId);
    }

    public Either<ClientResponse, String> getChannelDetailForNewPlatform(long settingId) {
        return getString("/getchanneldetailfornewplatform/" + settingId);
    }

    public Either<ClientResponse,IssueViaEmailResponse> createIssueViaEmail(final IncomingEmailIssueRequest issueRequest) {
        return postJSON("/create/issue", issueRequest, IssueViaEmailResponse.class);
    }

    public Either<ClientResponse, IssueViaEmailResponse> commentIssueViaEmail(final IncomingEmailCommentRequest issueRequest) {
        return postJSON("/comment/issue", issueRequest, IssueViaEmailResponse.class);
    }

    public Either<ClientResponse, EmailChannelResponse> addEmailChannel(final IncomingEmailChannelRequest emailChannel) {
        return postJSON("/addsetting", emailChannel, EmailChannelResponse.class);
    }

    /**
     * Asks the server whether it can log in to the given mailbox; handed on to the Scala backdoor
     * client that sends this check.
     */
    public boolean testMailboxConnectivity(String name, String description, String protocol, String hostName, String port,
                                           String username, String password, long timeout) {
        // A new helper client is built on every call from env alone; no other state of this client
        // is handed to it.
        return new IncomingEmailBackdoorClient(env).testMailboxConnectivity(name, description, protocol, hostName, port, username, password, timeout);
    }
}

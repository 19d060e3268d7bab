/*
 * REST test client for sharing a customer request with participants under
 * /rest/servicedesk/1/customer/participants, with each call keyed by issue key. It searches for
 * participants, removes an organization, and shares with organizations, usernames and emails. The
 * fixture helpers unwrap test fixtures into ids and usernames, fill one ShareParticipantsRequest,
 * and send it through share or shareWithExpectedError. The shareRequest variants first switch this
 * client to the given user's login.
 */
package it.com.tormevex.servicedesk.client.organization;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.uri.UriComponent;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.client.organization.request.RemoveOrganizationRequest;
import it.com.tormevex.servicedesk.client.organization.request.ShareParticipantsRequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ShareParticipantsResourceClient extends RestClient {
    private static String REST_PATH = "/rest/servicedesk/1/customer/participants";

    public ShareParticipantsResourceClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    /**
     * Applies the user's name and password and returns this instance, so the helpers below can
     * chain into share.
     */
    @Override
    public ShareParticipantsResourceClient asUser(final UserResponse user) {
        super.as(user.getUsername(), Option.some(user.getPassword()));

        return this;
    }

    /**
     * The result binds to a raw List. The query is URL encoded and appended as q.
     */
    public Either<ClientResponse, List> searchForParticipant(final String issueKey, final String query) {
        return this.getJSON(issueKey + "/search?q=" + UriComponent.encode(query, UriComponent.Type.QUERY_PARAM), List.class);
    }

    public Either<ClientResponse, Unit> removeOrganization(final String issueKey, final RemoveOrganizationRequest request) {
        // PUTs the request to {issueKey}/removeOrganisation and expects no content back.
        return this.putJSONWithNoContent(issueKey + "/removeOrganisation", request);
    }


    public Either<ClientResponse, Map> share(final String issueKey, final ShareParticipantsRequest request) {
        // The reply binds to a raw Map, so callers read its keys without a typed model.
        return this.putJSON(issueKey + "/share", request, Map.class);
    }

    public ErrorCollectionResponse shareWithExpectedError(final String issueKey, final ShareParticipantsRequest request, final int expectedStatus) {
        // Expects the PUT to fail with expectedStatus and casts the error body, bound as
        // ErrorCollectionResponse, to that type.
        return (ErrorCollectionResponse) this.putJSONErrorResult(issueKey + "/share", request, expectedStatus, ErrorCollectionResponse.class);
    }

    public Either<ClientResponse, Map> shareWithOrganizations(String issueKey, List<CustomerOrganizationFixture> organizations){
        ShareParticipantsRequest request = new ShareParticipantsRequest();

        // Each fixture's get result is cast to OrganizationSetupDataResponse, so a fixture holding
        // another type throws ClassCastException; an empty list sends an empty id list.
        final List<Integer> orgIds = organizations.stream().map(orgFix -> ((OrganizationSetupDataResponse)orgFix.get()).getOrgId()).collect(Collectors.toList());
        // Only organization ids are set here; usernames and emails are not set on this request.
        request.setOrganisationIds(orgIds);

        return this.putJSON(issueKey + "/share", request, Map.class);
    }

    public Either<ClientResponse, Map> shareWithParticipants(String issueKey, List<UserFixture> participants){
        ShareParticipantsRequest request = new ShareParticipantsRequest();

        // Uses the same pattern for users: each fixture is cast to UserResponse and reduced to its
        // username.
        final List<String> usernames = participants.stream().map(user -> ((UserResponse)user.get()).getUsername()).collect(Collectors.toList());
        request.setUsernames(usernames);

        return this.putJSON(issueKey + "/share", request, Map.class);
    }

    public Either<ClientResponse, Map> shareRequest(final UserFixture user, final String issueKey, final List<CustomerOrganizationFixture> organizations, final List<UserFixture> participants, final List<String> emails) {

        final ShareParticipantsRequest shareRequest = new ShareParticipantsRequest();

        shareRequest.setOrganisationIds(organizations.stream().map(org -> ((OrganizationSetupDataResponse)org.get()).getOrgId()).collect(Collectors.toList()));
        shareRequest.setUsernames(participants.stream().map(p -> ((UserResponse)p.get()).getUsername()).collect(Collectors.toList()));
        shareRequest.setEmails(emails);

        // asUser changes this client and returns it, so the share runs as that user, and later
        // calls on this instance run with that login unless it is changed.
        return asUser(((UserResponse)user.get())).share(issueKey, shareRequest);
    }

    public ErrorCollectionResponse shareRequestWithExpectedError(final UserFixture user, final String issueKey, final List<CustomerOrganizationFixture> organizations, final List<UserFixture> participants, final List<String> emails, final int expectedStatua) {

        final ShareParticipantsRequest shareRequest = new ShareParticipantsRequest();

        shareRequest.setOrganisationIds(organizations.stream().map(org -> ((OrganizationSetupDataResponse)org.get()).getOrgId()).collect(Collectors.toList()));
        shareRequest.setUsernames(participants.stream().map(p -> ((UserResponse)p.get()).getUsername()).collect(Collectors.toList()));
        shareRequest.setEmails(emails);

        // Builds the request the same way as shareRequest, but sends it through
        // shareWithExpectedError with the given status and returns the parsed error collection.
        return asUser(((UserResponse)user.get())).shareWithExpectedError(issueKey, shareRequest, expectedStatua);
    }
}

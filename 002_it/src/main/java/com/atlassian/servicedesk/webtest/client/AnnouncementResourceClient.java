// Product test framework (own code): client of the help centre and portal announcements (header and message, in wiki markup).
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.google.common.collect.ImmutableMap;
import io.atlassian.fugue.Option;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.Map;

/**
 * Help centre and portal announcements share one body shape from announcement and differ only in
 * path: "/helpcenter" or "/portal/{id}". Each update comes in two forms: one returns the parsed
 * response, and the other expects an error status.
 */
public class AnnouncementResourceClient extends RestClient {
    public AnnouncementResourceClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk-data/announcement");
    }

    /**
     * ImmutableMap.of rejects null values, so a null header or message throws NullPointerException
     * here, before any request is sent.
     */
    private static Map<String, String> announcement(String header, String message) {
        return ImmutableMap.of("header", header, "message", message);
    }

    public AnnouncementResponse updateHelpCenterAnnouncement(String header, String message) {
        // The same path is given to ok and to putJSON; ok takes the Either from the PUT and yields
        // the AnnouncementResponse on its right.
        return ok("/helpcenter", putJSON("/helpcenter", announcement(header, message), AnnouncementResponse.class));
    }

    public ErrorCollectionResponse updateHelpCenterAnnouncementWithExpectedError(String header, String message, int expectedStatus) {
        return putJSONErrorResult("/helpcenter", announcement(header, message), expectedStatus, ErrorCollectionResponse.class);
    }

    /**
     * For portalId 3 the path is "/portal/3". It is built twice, once for ok and once for putJSON,
     * so both expressions must stay the same.
     */
    public AnnouncementResponse updatePortalAnnouncement(long portalId, String header, String message) {
        return ok("/portal/" + portalId, putJSON("/portal/" + portalId, announcement(header, message), AnnouncementResponse.class));
    }

    public ErrorCollectionResponse updatePortalAnnouncementWithExpectedError(long portalId, String header, String message, int expectedStatus) {
        return putJSONErrorResult("/portal/" + portalId, announcement(header, message), expectedStatus, ErrorCollectionResponse.class);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AnnouncementResponse {
        @JsonProperty private String header;
        @JsonProperty private String headerWiki;
        @JsonProperty private String message;
        @JsonProperty private String messageWiki;
        @JsonProperty private boolean canEditAnnouncement;
        @JsonProperty private Long portalId;

        public String getHeader() { return header; }
        public String getHeaderWiki() { return headerWiki; }
        public String getMessage() { return message; }
        public String getMessageWiki() { return messageWiki; }
        public boolean isCanEditAnnouncement() { return canEditAnnouncement; }
        /**
         * portalId is a boxed Long, so an absent value stays null and is returned as none rather
         * than as 0.
         */
        public Option<Long> getPortalId() { return Option.option(portalId); }
    }
}

/*
 * Holds the username to share an issue with, sent as the JSON body of the outsider share call.
 */
package it.com.tormevex.servicedesk.client.outsider;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class ShareOutsiderParticipantsRequest {

    private final String username;

    public ShareOutsiderParticipantsRequest(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

}

// Own model: one use of a canned response, for the backdoor's usage tracking.
package it.com.tormevex.servicedesk.backdoor.model;

public class CannedResponseUsageRequest {
    private final long cannedResponseId;
    private final long timestamp;

    public CannedResponseUsageRequest(long cannedResponseId, long timestamp) {
        this.cannedResponseId = cannedResponseId;
        this.timestamp = timestamp;
    }

    public long getCannedResponseId() { return cannedResponseId; }
    public long getTimestamp() { return timestamp; }
}

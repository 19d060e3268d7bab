/*
 * Holds a decoded list of canned-response usages, each pairing a user key with a timestamp;
 * Jackson builds both types through their @JsonCreator constructors, matching the JSON keys
 * "usages", "userKey" and "timestamp" by name.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class CannedResponseUsageResponse
{
    private final List<CannedResponseUsage> usages;

    @JsonCreator
    public CannedResponseUsageResponse(@JsonProperty("usages") List<CannedResponseUsage> usages)
    {
        this.usages = usages;
    }

    public List<CannedResponseUsage> getUsages()
    {
        return usages;
    }

    @JsonAutoDetect
    public static class CannedResponseUsage
    {
        private final String userKey;
        /**
         * A primitive long, so unlike the other fields it can never hold null.
         */
        private final long timestamp;

        @JsonCreator
        public CannedResponseUsage(@JsonProperty("userKey") String userKey, @JsonProperty("timestamp") long timestamp)
        {
            this.userKey = userKey;
            this.timestamp = timestamp;
        }

        public String getUserKey()
        {
            return userKey;
        }

        public long getTimestamp()
        {
            return timestamp;
        }
    }
}

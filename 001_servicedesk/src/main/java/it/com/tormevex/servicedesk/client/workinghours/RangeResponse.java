// Own model: the working-time ranges the working hours API answers with.
package it.com.tormevex.servicedesk.client.workinghours;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RangeResponse {
    public List<Range> ranges;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Range {
        public Long start;
        public Long end;
    }
}

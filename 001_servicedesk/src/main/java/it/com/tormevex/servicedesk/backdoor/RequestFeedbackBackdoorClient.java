/*
 * Sets up request feedback for tests through backdoor REST calls under /rest/backdoor/1/feedback:
 * it creates tokens, registers the feedback custom fields and writes a rate, comment and optional
 * time onto an issue. Writes go as JSON PUTs of a private FeedbackCFRequest and are checked with
 * RestAssertUtil, so a failed call fails the test at that point. The text-date overload turns a
 * dd/MMM/yyyy string into epoch milliseconds before writing.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.util.RestAssertUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;

public class RequestFeedbackBackdoorClient {
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/feedback";
    private static final String FEEDBACK_DATE_FORMAT = "dd/MMM/yyyy";

    /**
     * The RestClient is held rather than extended, so callers reach the REST calls only through
     * the methods below.
     */
    private final RestClient requestFeedbackBackdoorClient;

    public RequestFeedbackBackdoorClient(JIRAEnvironmentData env) {
        requestFeedbackBackdoorClient = new RestClient(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    /**
     * Get a token for the given {@code Request}.
     *
     * @param issueKey of the request to get token for
     * @return token
     */
    public String createToken(String issueKey) {
        // right().get() unwraps the success body. An error response comes back as the left side,
        // and get() then throws instead of returning it.
        return requestFeedbackBackdoorClient.getString(getCreateTokenUrl(issueKey)).right().get();
    }

    public void registerFeedbackCustomFields() {
        // The PUT carries no body, and a non-OK response fails the assertion with the given
        // message.
        RestAssertUtil.assertRestResponseIsOK(
                "Failed to register feedback custom field",
                requestFeedbackBackdoorClient.putJSON("/customfield", null, String.class));
    }

    /**
     * Set the feedback for the JIRA Service desk ticket.
     *
     * @param issueKey the key of the JIRA Service Desk ticket
     * @param rate     rate of the feedback
     * @param comment  feedback text
     */
    public void setFeedback(String issueKey, Integer rate, String comment) {
        FeedbackCFRequest request = new FeedbackCFRequest();
        request.setRate(rate);
        request.setComment(comment);
        // Time is left null here, so only rate and comment carry values.
        Either<ClientResponse, ?> requestEither = requestFeedbackBackdoorClient.putJSON(getFeedbackCFUrl(issueKey),
                request,
                String.class);
        RestAssertUtil.assertRestResponseIsOK("Failed to set feedback", requestEither);
    }

    public void setFeedbackWithTime(String issueKey, Integer rate, String comment, Long time) {
        FeedbackCFRequest request = new FeedbackCFRequest();
        request.setRate(rate);
        request.setComment(comment);
        request.setTime(time);
        Either<ClientResponse, ?> requestEither = requestFeedbackBackdoorClient.putJSON(getFeedbackCFUrl(issueKey),
                request,
                String.class);
        RestAssertUtil.assertRestResponseIsOK("Failed to set feedback", requestEither);
    }

    public void setFeedbackWithTime(String issueKey, Integer rate, String time) {
        // The date string feeds both the generated comment text and the parsed time, so one input
        // sets both.
        setFeedbackWithTime(issueKey, rate, String.format("should be rated by %s", time), this.getDateAsLong(time));
    }

    private String getCreateTokenUrl(String issueKey) {
        return "/token/create/" + issueKey;
    }

    private String getFeedbackCFUrl(String issueKey) {
        return String.format("/issue/%s/feedback", issueKey);
    }

    private long getDateAsLong(String dateAsString) {
        // The formatter is built per call with the default locale and time zone, so month
        // abbreviations and the resulting instant follow the JVM settings.
        SimpleDateFormat f = new SimpleDateFormat(FEEDBACK_DATE_FORMAT);
        Date d = null;
        try {
            d = f.parse(dateAsString);
        } catch (ParseException e) {
            // A parse failure becomes an IllegalArgumentException carrying the input, the pattern
            // and the cause.
            throw new IllegalArgumentException("Cannot parse date '" + dateAsString + "' as " + FEEDBACK_DATE_FORMAT, e);
        }
        // d is non-null here because a failed parse has already thrown.
        return d.getTime();
    }

    /**
     * Field names are: rate, comment, time
     */
    @JsonAutoDetect
    private static class FeedbackCFRequest {
        /**
         * The bean getters and setters map these three fields to JSON properties of the same
         * names.
         */
        private Integer rate;
        private String comment;
        private Long time;

        public Integer getRate() {
            return rate;
        }

        public void setRate(final Integer rate) {
            this.rate = rate;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(final String comment) {
            this.comment = comment;
        }

        public Long getTime() {
            return time;
        }

        public void setTime(final Long time) {
            this.time = time;
        }
    }
}

/*
 * Drives the feedback backdoor REST resource of a test Jira instance through one RestClient rooted
 * at the base URL plus the feedback backdoor path, with relative paths built by the private URL
 * helpers. Token creation returns the response body as a plain string. Custom-field registration
 * and feedback writes are PUTs whose outcomes are asserted OK through RestAssertUtil. Feedback
 * payloads travel in the nested FeedbackCFRequest bean, which is marked for Jackson
 * auto-detection.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.fugue.Either;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.util.RestAssertUtil;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@SuppressWarnings ("Duplicates")
public class RequestFeedbackBackdoorClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/feedback";

    private final RestClient requestFeedbackBackdoorClient;

    public RequestFeedbackBackdoorClient(final JIRAEnvironmentData env)
    {
        // The base URL comes from the environment, so the same client works against whichever
        // instance the test environment points at.
        requestFeedbackBackdoorClient = new RestClient(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public String createToken(String issueKey)
    {
        // Takes the right side of the Either without a check, so an error response makes this call
        // throw instead of returning a token.
        return requestFeedbackBackdoorClient.getString(getCreateTokenUrl(issueKey)).right().get();
    }

    public void registerFeedbackCustomFields() {
        // Sends a null body, so registration relies on the path alone.
        RestAssertUtil.assertRestResponseIsOK("Failed to register feedback custom field",
                requestFeedbackBackdoorClient.putJSON("/customfield",null, String.class));
    }

    public void setFeedback(String issueKey, Integer rate, String comment)
    {
        FeedbackCFRequest request = new FeedbackCFRequest();
        request.setRate(rate);
        request.setComment(comment);

        Either<ClientResponse, ?> requestEither =
                requestFeedbackBackdoorClient.putJSON(getFeedbackCFUrl(issueKey), request, String.class);
        RestAssertUtil.assertRestResponseIsOK("Failed to set feedback", requestEither);
    }

    // Same as setFeedback, except that the time field is also filled; in setFeedback it stays
    // null.
    public void setFeedbackWithTime(String issueKey, Integer rate, String comment, Long time)
    {
        FeedbackCFRequest request = new FeedbackCFRequest();
        request.setRate(rate);
        request.setComment(comment);
        request.setTime(time);

        Either<ClientResponse, ?> requestEither =
                requestFeedbackBackdoorClient.putJSON(getFeedbackCFUrl(issueKey), request, String.class);
        RestAssertUtil.assertRestResponseIsOK("Failed to set feedback", requestEither);
    }

    private String getCreateTokenUrl(String issueKey) {
        return "/token/create/" + issueKey;
    }

    private String getFeedbackCFUrl(String issueKey) {
        // The issue key is inserted as given, e.g. ABC-1 gives /issue/ABC-1/feedback.
        return String.format("/issue/%s/feedback", issueKey);
    }

    // Carries rate, comment and optional time as the PUT body; the getters are what Jackson
    // auto-detection exposes as JSON properties.
    @JsonAutoDetect
    private static class FeedbackCFRequest {
        private Integer rate;
        private String comment;
        private Long time;

        public Integer getRate()
        {
            return rate;
        }

        public void setRate(Integer rate)
        {
            this.rate = rate;
        }

        public String getComment()
        {
            return comment;
        }

        public void setComment(String comment)
        {
            this.comment = comment;
        }

        public Long getTime()
        {
            return time;
        }

        public void setTime(Long time)
        {
            this.time = time;
        }
    }
}

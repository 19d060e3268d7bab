/*
 * Gives JUnit assertions for REST calls that return an Either: the left side carries the error
 * ClientResponse, and the right side the success value.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.fugue.Either;
import com.sun.jersey.api.client.ClientResponse;

import org.junit.Assert;

public class RestAssertUtil {

    public static void assertRestResponseIsOK(String message, Either<ClientResponse, ?> responseEither) {
        if (!responseEither.isRight()) {
            ClientResponse error = responseEither.left().get();
            // Failure text example: "create issue: 400 {body}", built from the message, the status
            // and the body read as a string.
            Assert.fail(String.format("%s: %d %s", message, error.getStatus(), error.getEntity(String.class)));
        }
    }

    public static void assertRestResponseIsFailed(String message, Either<ClientResponse, ?> responseEither) {
        if (!responseEither.isLeft()) {
            Assert.fail(message);
        }
    }
}

/*
 * JUnit assertions over REST results held as an Either, where the left side carries a failed
 * ClientResponse and the right side a success.
 */
package it.com.tormevex.servicedesk.util;

import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import org.junit.Assert;

public class RestAssertUtil {

    /**
     * On a left value, the test fails with the message, the HTTP status and the response body read
     * as a string.
     */
    public static void assertRestResponseIsOK(String message, Either<ClientResponse, ?> responseEither) {
        if (!responseEither.isRight()) {
            ClientResponse error = responseEither.left().get();

            Assert.fail(String.format("%s: %d %s", message, error.getStatus(), error.getEntity(String.class)));

        }
    }

    /**
     * Only checks that the result is a left value; the error response itself is not inspected.
     */
    public static void assertRestResponseIsFailed(String message, Either<ClientResponse, ?> responseEither) {
        if (!responseEither.isLeft()) {
            Assert.fail(message);
        }
    }


}

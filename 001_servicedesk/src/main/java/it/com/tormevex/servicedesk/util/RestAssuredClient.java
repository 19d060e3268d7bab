/*
 * Builds REST Assured request specifications that authenticate as a given test user against a
 * given base URL.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.specification.RequestSpecification;

import java.util.Objects;

import javax.annotation.Nonnull;

public class RestAssuredClient {

    public static RequestSpecification given(@Nonnull UserResponse user, @Nonnull String baseUrl) {
        Objects.requireNonNull(user, "user");
        Objects.requireNonNull(baseUrl, "baseUri");

        // Preemptive basic auth sends the credentials on the first request rather than waiting for
        // a 401 challenge.
        return RestAssured.given()
                .auth().preemptive().basic(user.getUsername(), user.getPassword())
                .baseUri(baseUrl);
    }

}

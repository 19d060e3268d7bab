/*
 * Registers WireMock stubs that answer GET requests on a URL pattern with a JSON body file and
 * status 200.
 */
package it.com.tormevex.servicedesk.util;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.matching.UrlPattern;

public class WireMockUtil {
    /**
     * WireMock treats lower priority numbers as stronger, so 1 makes these stubs win over mappings
     * with higher numbers.
     */
    private static int DEFAULT_MAPPING_PRIORITY = 1;

    public static void addJSONMappingForGET(WireMockServer wireMockServer, UrlPattern urlPattern, String bodyFilePath){
        addJSONMappingForGET(wireMockServer, urlPattern, bodyFilePath, DEFAULT_MAPPING_PRIORITY);
    }

    /**
     * The body path is resolved by WireMock against its body-files directory, not the working
     * directory; the Content-Type header marks the body as JSON.
     */
    public static void addJSONMappingForGET(WireMockServer wireMockServer, UrlPattern urlPattern, String bodyFilePath, int priority) {
        wireMockServer.addStubMapping
                (
                        WireMock.get(urlPattern)
                                .willReturn
                                        (
                                                WireMock.aResponse()
                                                        .withStatus(200)
                                                        .withHeader("Content-Type",  "application/json")
                                                        .withBodyFile(bodyFilePath)

                                        ).atPriority(priority)
                                .build()
                );
    }
}

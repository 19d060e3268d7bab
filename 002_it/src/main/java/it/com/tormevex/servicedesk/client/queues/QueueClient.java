// Own client: a project's queues (list in order, create, reorder, delete).
package it.com.tormevex.servicedesk.client.queues;

import com.atlassian.fugue.Either;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.ClientResponse;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import it.com.tormevex.servicedesk.client.queues.response.QueuePageResponse;
import it.com.tormevex.servicedesk.client.queues.response.QueueResponse;

import java.util.List;

public class QueueClient extends RestClient {

    public QueueClient(String baseUrl) {
        super(baseUrl, "/rest/servicedesk/1/servicedesk");
    }

    public Either<ClientResponse, QueuePageResponse> getQueues(String projectKey) {
        return getJSON(projectKey + "/queues/page", QueuePageResponse.class);
    }

    public Either<ClientResponse, QueueResponse> createQueue(String projectKey, String name, String jql, List<String> columns) {
        return postJSON(projectKey + "/queues", ImmutableMap.<String, Object>of("name", name, "jql", jql, "columns", columns), QueueResponse.class);
    }

    /** Sends every queue id of the project in the wanted order; a failure status throws. */
    public void reorderQueue(String projectKey, List<Long> queueIds) {
        postJSONNoResponse(projectKey + "/queues/reorder", queueIds);
    }

    /** Deletes the queues with the given ids; a failure status throws. */
    public void deleteQueue(String projectKey, List<Long> queueIds) {
        postJSONNoResponse(projectKey + "/queues/delete", queueIds);
    }
}

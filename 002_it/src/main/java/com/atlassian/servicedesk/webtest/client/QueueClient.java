// Product test framework (own code): client of a project's queues (list, read, create, update, move, reorder, delete).
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.queue.QueueResponse;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueueClient extends RestClient {
    public QueueClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    private static String queuesUrl(String projectKey) {
        return projectKey + "/queues/custom";
    }

    private static String queueUrl(String projectKey, long queueId) {
        return queuesUrl(projectKey) + "/" + queueId;
    }

    private static Map<String, Object> queue(String name, String jql, List<String> columns) {
        Map<String, Object> queue = new HashMap<>();
        queue.put("name", name);
        queue.put("jql", jql);
        queue.put("columns", columns);
        return queue;
    }

    public Either<ClientResponse, List<QueueResponse>> getQueues(String projectKey) {
        return getJSON(queuesUrl(projectKey), new GenericType<List<QueueResponse>>() {
        });
    }

    /** none when the server does not answer the queue. */
    public Option<QueueResponse> getQueue(String projectKey, long queueId) {
        return getJSON(queueUrl(projectKey, queueId), QueueResponse.class).fold(error -> Option.none(), Option::some);
    }

    /** The project's queue of that name; none when it has none or the server does not answer. */
    public Option<QueueResponse> getQueue(String projectKey, String name) {
        return getQueues(projectKey).fold(error -> Option.none(),
                queues -> Option.fromOptional(queues.stream().filter(queue -> name.equals(queue.getName())).findFirst()));
    }

    public Either<ClientResponse, QueueResponse> createQueue(String projectKey, String name, String jql, List<String> columns) {
        return postJSON(queuesUrl(projectKey), queue(name, jql, columns), QueueResponse.class);
    }

    public Either<ClientResponse, QueueResponse> updateQueue(String projectKey, long queueId, String name, String jql, List<String> columns) {
        return putJSON(queueUrl(projectKey, queueId), queue(name, jql, columns), QueueResponse.class);
    }

    /**
     * Moves the queue to a position ("First", "Last") or after the queue whose resource URL is given; the other is empty.
     */
    public Either<ClientResponse, Unit> reorderQueue(String projectKey, long queueId, String position, String after) {
        return postJSONNoResponse(queueUrl(projectKey, queueId) + "/move", ImmutableMap.of("position", position, "after", after));
    }

    /** Puts the project's queues in the order of the ids given. */
    public Either<ClientResponse, Unit> reorderQueues(String projectKey, List<Long> queueIds) {
        return putJSONWithNoContent(projectKey + "/queues/order", ImmutableMap.of("queueIds", queueIds));
    }

    public Either<ClientResponse, Unit> moveQueue(String projectKey, long queueId, String position, String after) {
        return reorderQueue(projectKey, queueId, position, after);
    }

    /** Deletes the queues with one request. */
    public void deleteQueue(String projectKey, Long queueId, Long... moreQueueIds) {
        deleteNoResponse(queuesUrl(projectKey), ImmutableMap.of("deleted", Lists.asList(queueId, moreQueueIds)));
    }

    public void deleteQueue(String projectKey, Long[] queueIds) {
        deleteNoResponse(queuesUrl(projectKey), ImmutableMap.of("deleted", Arrays.asList(queueIds)));
    }
}

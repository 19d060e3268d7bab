package it.com.tormevex.servicedesk.client.attachment;

import com.atlassian.fugue.Option;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

/**
 * Very simple Jersey REST client for helping us test the JIRA Service Desk Temporary Attachment Api. This makes it
 * easier to write the functional tests.
 */
public class AttachmentClient extends RestClient
{

    private static String REST_PATH = "/rest/servicedeskapi";

    public AttachmentClient(JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    /**
     * Attaches the supplied file and returns the id's of the temporary attachments on the server.
     *
     * @param attachment file to upload to server
     * @return the id's of temporary attachments on the server
     */
    public CreateTemporaryWebAttachmentResult attachTemporaryFile(Long serviceDeskId, File attachment)
    {
        final FormDataMultiPart multiPart = new FormDataMultiPart();
        multiPart.bodyPart(new FileDataBodyPart("file", attachment));
        // serviceDeskId must be non-null, since toString() is called on it.
        String endpoint = String.format("/servicedesk/%s/attachTemporaryFile", serviceDeskId.toString());
        ClientResponse post = resource(endpoint)
                .header("X-ExperimentalApi", "opt-in")
                .header("X-Atlassian-Token", "no-check")
                .type(MediaType.MULTIPART_FORM_DATA_TYPE)
                .accept(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, multiPart);

        // The response status is not checked before the body is parsed.
        return post.getEntity(CreateTemporaryWebAttachmentResult.class);
    }

    /**
     * Attaches the supplied file to a request and returns the created attachment.
     *
     * @param attachment file to upload to server
     * @param isPublic whether to expose the attachment to end-users
     * @param commentBody optional extra text to be included in an additionalComment field of attachment
     * @return the created attachment matching the uploaded file name
     */
    public Attachment addAttachmentToIssue(Long serviceDeskId, Long requestId, File attachment, Boolean isPublic, Option<String> commentBody)
    {
        // This is a two-step flow: the file is first uploaded as a temporary attachment, then the
        // temporary ids are attached to the request.
        CreateTemporaryWebAttachmentResult temporaryAttachments = attachTemporaryFile(serviceDeskId, attachment);

        String endpoint = String.format("/request/%s/attachment", requestId);

        List<String> temporaryAttachmentIds = temporaryAttachments.getTemporaryAttachments().stream().map(TemporaryWebAttachment::getTemporaryAttachmentId).collect(Collectors.toList());

        Map<String, Object> request;

        if(commentBody.isEmpty())
        {
            request = ImmutableMap.of("temporaryAttachmentIds", temporaryAttachmentIds, "public", isPublic);
        }
        else
        {
            // ImmutableMap.of rejects null values, so isPublic must be non-null. additionalComment
            // is sent only when commentBody holds a value.
            request = ImmutableMap.of("temporaryAttachmentIds", temporaryAttachmentIds, "public",
                    isPublic, "additionalComment", ImmutableMap.of("body", commentBody.getOrNull()));

        }

        ClientResponse post = resource(endpoint)
                .header("X-ExperimentalApi", "opt-in")
                .header("X-Atlassian-Token", "no-check")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .accept(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, request);

        // Returns the first created attachment whose filename equals the local file's name. If the
        // server stores it under another name, or returns none, IllegalStateException is thrown.
        return post.getEntity(AttachmentCreateResult.class).getAttachments().stream()
                .filter(attachmentResponse -> attachmentResponse.getFilename().equals(attachment.getName()))
                .findFirst().orElseThrow(() -> new IllegalStateException("Attachment not created successfully"));
    }
}

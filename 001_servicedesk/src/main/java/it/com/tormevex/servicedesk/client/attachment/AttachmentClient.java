/*
 * Uploads local files to service desk requests over REST and reads back attachment ids. Upload
 * takes two calls in order: the file is first posted as a temporary attachment to the service
 * desk, then the returned temporary ids are posted to the request's attachment endpoint. The
 * created attachment is then picked out of the response by file name. The createAndAttachFile
 * overloads first write the contents to disk, then run the upload, then extract the numeric id
 * from the attachment's REST link.
 */
package it.com.tormevex.servicedesk.client.attachment;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;

import io.atlassian.fugue.Option;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentClient extends RestClient {

    private static final Logger LOG = LoggerFactory.getLogger(AttachmentClient.class);

    private static final String REST_PATH = "/rest/servicedeskapi";

    /**
     * Captures the digits after "attachment/", e.g. ".../attachment/10010" yields group "10010".
     */
    private static final Pattern ATTACHMENT_ID_PATTERN = Pattern.compile("attachment/(\\d+)");

    public AttachmentClient(final JIRAEnvironmentData env) {
        // Every endpoint passed to resource() is resolved relative to the base URL plus REST_PATH.
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    /**
     * Posts the file as multipart field "file" and binds the JSON reply to the temporary ids.
     */
    public CreateTemporaryWebAttachmentResult attachTemporaryFile(Long serviceDeskId, File attachment) {
        FormDataMultiPart multiPart = new FormDataMultiPart();
        multiPart.bodyPart(new FileDataBodyPart("file", attachment));

        String endpoint = String.format("/servicedesk/%s/attachTemporaryFile", serviceDeskId.toString());
        try {
            return resource(endpoint)
                    .header("X-ExperimentalApi", "opt-in")
                    .header("X-Atlassian-Token", "no-check")
                    .type(MediaType.MULTIPART_FORM_DATA_TYPE)
                    .accept(MediaType.APPLICATION_JSON_TYPE)
                    .post(CreateTemporaryWebAttachmentResult.class, multiPart);

        } catch (UniformInterfaceException e) {
            // The server's error body is read only to log it; the original exception is rethrown
            // unchanged.
            final String error = e.getResponse().getEntity(String.class);
            LOG.debug("Cannot create temporary attachment. Server error:\n" + error);
            throw e;
        }
    }

    public Attachment addAttachmentToIssue(Long serviceDeskId, Long requestId, File attachment, Boolean isPublic, com.atlassian.fugue.Option<String> commentBody) {
        // Converts the older Option type to the newer one; an empty input becomes none because
        // getOrNull gives null.
        return addAttachmentToIssue(serviceDeskId, requestId, attachment, isPublic, Option.option(commentBody.getOrNull()));
    }

    /**
     * Uploads a {@link File} as a temporary attachment to the given {@link Long serviceDeskId} and attaches it
     * to the request with the given {@link Long requestId}
     * <p>The method will return the {@link Attachment} on successful creation</p>
     *
     * @param serviceDeskId - the service desk-id the attachment is to be added to
     * @param requestId     - the request the attachment is added to
     * @param attachment    - the file which will be attached
     * @param isPublic      - specifies if the file is accessible by end users
     * @param commentBody   - an optional comment added along with the attachment
     * @return {@link Attachment}
     */
    public Attachment addAttachmentToIssue(Long serviceDeskId, Long requestId, File attachment, Boolean isPublic, Option<String> commentBody) {
        // The temporary upload must succeed first, because its ids are what the second call
        // attaches to the request.
        final CreateTemporaryWebAttachmentResult temporaryAttachments = attachTemporaryFile(serviceDeskId, attachment);

        final String endpoint = String.format("/request/%s/attachment", requestId);

        final List<String> temporaryAttachmentIds = temporaryAttachments.getTemporaryAttachments().stream()
                .map(TemporaryWebAttachment::getTemporaryAttachmentId)
                .collect(Collectors.toList());

        final Map<String, Object> request;

        // With no comment, the "additionalComment" key is left out entirely; ImmutableMap.of
        // rejects null values, so isPublic must be non-null in both branches.
        if (commentBody.isEmpty()) {
            request = ImmutableMap.of(
                    "temporaryAttachmentIds", temporaryAttachmentIds,
                    "public", isPublic
            );
        } else {
            request = ImmutableMap.of(
                    "temporaryAttachmentIds", temporaryAttachmentIds,
                    "public", isPublic,
                    "additionalComment", ImmutableMap.of("body", commentBody.getOrNull())
            );
        }

        final ClientResponse post = resource(endpoint)
                .header("X-ExperimentalApi", "opt-in")
                .header("X-Atlassian-Token", "no-check")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .accept(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, request);

        // The response can list several attachments; the first whose file name equals the local
        // file's name is returned, and no match throws IllegalStateException.
        return post.getEntity(AttachmentCreateResult.class).getAttachments().stream()
                .filter(attachmentResponse -> attachmentResponse.getFilename().equals(attachment.getName()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Attachment not created successfully"));
    }

    public AttachedFile createAndAttachFile(final File directory, final String fileName,
                                            final byte[] fileContents, final Long serviceDeskId, final Long issueId, final Boolean isPublic, final Option<String> comment) {
        final File customerFile = createFile(directory, fileName, fileContents);
        final Attachment customerAttached = addAttachmentToIssue(serviceDeskId, issueId, customerFile, isPublic, comment);
        // When the link holds no attachment id, the id falls back to -1.
        final Long customerAttachmentId = getAttachmentIdFromAttachmentDTO(customerAttached).getOrElse(-1L);

        return new AttachedFile(customerAttachmentId, fileName);
    }

    public AttachedFile createAndAttachFile(final File directory, final String fileName,
                                            final String fileContents, final Long serviceDeskId, final Long issueId, final Boolean isPublic, final Option<String> comment) {
        final File customerFile = createFile(directory, fileName, fileContents);
        final Attachment customerAttached = addAttachmentToIssue(serviceDeskId, issueId, customerFile, isPublic, comment);
        final Long customerAttachmentId = getAttachmentIdFromAttachmentDTO(customerAttached).getOrElse(-1L);

        return new AttachedFile(customerAttachmentId, fileName);
    }

    /**
     * A write failure is thrown as an {@link UncheckedIOException}.
     */
    public File createFile(final File directory, final String fileName, byte[] fileContents) {
        // Writing through FileUtils replaces any existing file of the same name.
        File attachmentFile = new File(directory, fileName);
        try {
            FileUtils.writeByteArrayToFile(attachmentFile, fileContents);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return attachmentFile;
    }

    private File createFile(final File directory, final String fileName, String fileContents) {
        File attachmentFile = new File(directory, fileName);
        try {
            // This overload writes the string in the platform default encoding.
            FileUtils.writeStringToFile(attachmentFile, fileContents);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return attachmentFile;
    }

    /**
     * Returns the attachment ID from the {@link Attachment}
     *
     * @param attachment - the attachment to extract from
     * @return {@link Option} - the id from the given DTO
     */
    public Option<Long> getAttachmentIdFromAttachmentDTO(final Attachment attachment) {
        // The link's jiraRest URI must be non-null, or this throws NullPointerException.
        final String uri = attachment.getLinks().getJiraRest().toString();
        final Matcher m = ATTACHMENT_ID_PATTERN.matcher(uri);

        if (m.find()) {
            // Digits too long for a long make toLong return the default -1 rather than throw.
            return Option.some(NumberUtils.toLong(m.group(1), -1L));
        }
        return Option.none();
    }
}

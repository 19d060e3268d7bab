/*
 * Calls the universal avatar REST endpoints for the SD_REQTYPE type through a wrapped RestClient.
 * It uploads a file to a project's temp path, creates an avatar from crop data, lists avatars and
 * deletes one by id. The constructor repoints the client's REST path and adds a filter that
 * carries cookies from each response into later requests, so every call through that client shares
 * one cookie list.
 */
package it.com.tormevex.servicedesk.client.requesttype.icon;

import com.atlassian.fugue.Either;
import com.atlassian.pocketknife.api.commons.result.Unit;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;

import java.io.File;
import java.util.ArrayList;

public class RequestTypeIconsClient {
    private RestClient client;

    public RequestTypeIconsClient(RestClient client) {
        this.client = client;
        // This changes the path on the passed-in client itself, so any other holder of that
        // RestClient also gets this avatar path.
        this.client.setRestPath("/rest/api/2/universal_avatar/type/SD_REQTYPE/owner");
        client.addFilter(new ClientFilter() {
            // Cookie header values kept for the filter's lifetime. The type is Object because
            // Jersey request headers are a map of List<Object>.
            private ArrayList<Object> cookies;

            @Override
            public ClientResponse handle(ClientRequest request) throws ClientHandlerException {

                //Copy over the cookies from last request to this one
                if (cookies != null) {
                    // put replaces any Cookie header the request already carried with the stored
                    // list.
                    request.getHeaders().put("Cookie", cookies);
                }
                ClientResponse response = getNext().handle(request);

                //If the response contains new cookies, record them
                if (response.getCookies() != null) {
                    if (cookies == null) cookies = new ArrayList<>();
                    // A cookie the server sets again replaces the earlier value of the same name.
                    for (NewCookie newCookie : response.getCookies()) {
                        cookies.removeIf(c -> c instanceof Cookie && ((Cookie) c).getName().equals(newCookie.getName()));
                        cookies.add(newCookie);
                    }
                }

                return response;
            }
        });
    }

    public Either<ClientResponse, AvatarBeans> getAllAvatars(long projectID) {
        // Concatenating with "" turns the long id into the path segment; project 10000 gives 10000
        // under the avatar path.
        return client.getJSON(projectID + "", AvatarBeans.class);
    }

    public Either<ClientResponse, Unit> delete(long projectID, int deleteID) {
        return client.deleteWithNoContent(projectID + "/avatar/" + deleteID);
    }

    public Either<ClientResponse, AvatarBean> createFromTemporary(long projectID, AvatarStoreData avatarStoreData) {
        String urlPath = projectID + "/avatar";
        return client.postJSON(urlPath, avatarStoreData, AvatarBean.class);
    }

    public ClientResponse storeTemporaryAvatar(long projectID, File file) {
        String urlPath = projectID + "/temp";

        FileDataBodyPart filePart = new FileDataBodyPart("avatar", file);
        // Names the part avatar and puts the file's own name into the Content-Disposition header.
        filePart.setContentDisposition(FormDataContentDisposition.name("avatar").fileName(file.getName()).build());

        FormDataMultiPart formDataMultiPart = new FormDataMultiPart();
        formDataMultiPart.bodyPart(filePart);

        // The multipart body goes through the raw resource builder. The X-Atlassian-Token:
        // no-check header tells Atlassian servers to skip their XSRF token check for this form
        // post.
        ClientResponse post = client.resource(urlPath)
                .entity(formDataMultiPart, "multipart/form-data")
                .header("X-Atlassian-Token", "no-check")
                .post(ClientResponse.class);

        // Unlike the other methods, this returns the raw response, so the caller must check its
        // status and read its body.
        return post;
    }
}

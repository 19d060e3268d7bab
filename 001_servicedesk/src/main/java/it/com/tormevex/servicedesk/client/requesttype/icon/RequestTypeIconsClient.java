/*
 * Test client for request type icons, built on a RestClient it is handed and reconfigures: the
 * constructor points that client at the universal avatar owner path for the request type avatar
 * type and adds a cookie-replaying filter. storeTemporaryAvatar uploads a file as multipart, and
 * createFromTemporary posts crop data to turn an upload into an avatar. getAllAvatars lists a
 * project's avatars and delete removes one by id. All calls share the one wrapped client, so they
 * share its path and its cookie list.
 */
package it.com.tormevex.servicedesk.client.requesttype.icon;

import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;

import java.io.File;
import java.util.ArrayList;

public class RequestTypeIconsClient
{
    /**
     * Shared with the caller; the constructor changes its rest path and filters, so the caller's
     * instance is changed too.
     */
    private RestClient client;

    public RequestTypeIconsClient(RestClient client)
    {
        this.client = client;
        this.client.setRestPath("/rest/api/2/universal_avatar/type/SD_REQTYPE/owner");
        // This filter keeps the latest value of each cookie returned by any response and sends them
        // all as the Cookie header on each later request. A session set by one call therefore carries
        // over to the next.
        this.client.addFilter(new ClientFilter()
        {
            // Null until a response first sets cookies; typed Object because request header values
            // are held as Objects.
            private ArrayList<Object> cookies;

            @Override
            public ClientResponse handle(ClientRequest cr) throws ClientHandlerException
            {
                if (cookies != null)
                {
                    cr.getHeaders().put("Cookie", cookies);
                }

                ClientResponse resp = getNext().handle(cr);
                if (resp.getCookies() != null)
                {
                    if (cookies == null)
                    {
                        cookies = new ArrayList<Object>();
                    }
                    for (NewCookie newCookie : resp.getCookies())
                    {
                        // Dropping any stored cookie of the same name first means a renewed cookie
                        // replaces the old one instead of both being sent.
                        cookies.removeIf(c -> c instanceof Cookie && ((Cookie) c).getName().equals(newCookie.getName()));
                        cookies.add(newCookie);
                    }
                }
                return resp;
            }
        });
    }

    public Either<ClientResponse, AvatarBeans> getAllAvatars(final long projectID) {
        return client.getJSON(projectID + "", AvatarBeans.class);
    }

    public Either<ClientResponse, Unit> delete(final long projectID, final int deleteID) {
        return client.deleteWithNoContentNoResponse(projectID + "/avatar/" + deleteID);
    }

    public Either<ClientResponse, AvatarBean> createFromTemporary(final long projectID, final AvatarStoreData avatarStoreData)
    {
        String urlPath = projectID + "/avatar";
        return client.postJSON(urlPath, avatarStoreData, AvatarBean.class);
    }

    public ClientResponse storeTemporaryAvatar(final long projectID, final File file)
    {
        String urlPath = projectID + "/temp";
        FileDataBodyPart filePart = new FileDataBodyPart("avatar", file);
        filePart.setContentDisposition(
                FormDataContentDisposition.name("avatar")
                        .fileName(file.getName()).build());
        FormDataMultiPart formDataMultiPart = new FormDataMultiPart();
        formDataMultiPart.bodyPart(filePart);
        // The no-check token header is the Atlassian way to let a multipart post past its XSRF
        // check; the raw response is returned, so callers read the status themselves.
        final ClientResponse post = client.resource(urlPath).entity(formDataMultiPart, "multipart/form-data").header("X-Atlassian-Token", "no-check").post(ClientResponse.class);
        return post;
    }
}

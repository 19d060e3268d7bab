// Own model: a request type group as the portal lists it; equal when id and name are.
package it.com.tormevex.servicedesk.client.requesttype;

import java.util.Objects;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class RequestTypeGroupResponse {
    @org.codehaus.jackson.annotate.JsonProperty private Integer id;
    @org.codehaus.jackson.annotate.JsonProperty private String name;

    /**
     * Returns a new mutable instance. The setters change it in place and return it, so calls can
     * be chained.
     */
    public static RequestTypeGroupResponse builder() { return new RequestTypeGroupResponse(); }

    public RequestTypeGroupResponse setId(Integer id) { this.id = id; return this; }
    public RequestTypeGroupResponse setName(String name) { this.name = name; return this; }
    /**
     * Returns the same object without copying, so later setter calls still change a built value.
     */
    public RequestTypeGroupResponse build() { return this; }

    public Integer getId() { return id; }
    public String getName() { return name; }

    /**
     * Equal when id and name match, with nulls compared as equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RequestTypeGroupResponse && Objects.equals(id, ((RequestTypeGroupResponse) o).id)
                && Objects.equals(name, ((RequestTypeGroupResponse) o).name);
    }

    @Override
    public int hashCode() { return Objects.hash(id, name); }

    /**
     * Formats as "id:name", for example "3:Hardware", so assertion failures show both values.
     */
    @Override
    public String toString() { return id + ":" + name; }
}

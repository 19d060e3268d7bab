/*
 * Jackson model of a request type group as an id and a name. It can be created empty for Jackson,
 * from explicit values, or from a RequestTypeGroup, whose id and name are read once at
 * construction.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import com.atlassian.servicedesk.api.requesttype.RequestTypeGroup;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class RequestTypeGroupJSON
{
    private Integer id;
    private String name;

    public RequestTypeGroupJSON()
    {
    }

    public RequestTypeGroupJSON(Integer id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public RequestTypeGroupJSON(RequestTypeGroup g)
    {
        this.id = g.getId();
        this.name = g.getName();
    }

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}

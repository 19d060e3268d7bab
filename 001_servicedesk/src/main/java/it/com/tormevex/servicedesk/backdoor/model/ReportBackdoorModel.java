/*
 * Read-only name and id pair; no constructor or setter here assigns them.
 */
package it.com.tormevex.servicedesk.backdoor.model;

public class ReportBackdoorModel
{
    private String name;
    private int id;

    public String getName()
    {
        return name;
    }

    public int getId()
    {
        return id;
    }
}

/*
 * Holds a report's name and id; no code here assigns either field.
 */
package it.com.tormevex.servicedesk.backdoor.model;

public class ReportBackdoorModel {
    private String name;
    private int id;
    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}

// Own model: an attachment a test created, by id and file name.
package it.com.tormevex.servicedesk.client.attachment;

public class AttachedFile {
    private final Long id;
    private final String name;

    public AttachedFile(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() { return id; }
    public String getName() { return name; }
}

/*
 * Creates a uniquely named scratch directory under the system temp directory, falling back to
 * /tmp/ when that path starts with /var/folders/.
 */
package it.com.tormevex.servicedesk.client.attachment;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AttachmentClientHelper {
    public static File createTemporaryDirectory(final String pathPrefix) {
        final String tmp = System.getProperty("java.io.tmpdir");
        final String tempPath = tmp.startsWith("/var/folders/") ? "/tmp/" : tmp;
        // nextInt may be negative, so prefix "att" can give a name such as "att-42".
        final File dir = new File(FilenameUtils.concat(tempPath, pathPrefix + new Random().nextInt()));
        try {
            FileUtils.forceMkdir(dir);
        } catch (IOException e) {
            // A failure to create the directory is printed, not thrown, so the returned File may
            // not exist.
            e.printStackTrace();
        }
        return dir;
    }
}

package it.com.tormevex.servicedesk.client.attachment;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AttachmentClientHelper {

    /**
     * Returns a randomly named temporary directory with the
     * specified prefix name
     *
     * @param pathPrefix A prefix used to identify the temp dir
     * @return A file representation of the randomly generated directory
     */
    public static File createTemporaryDirectory(String pathPrefix) {

        String tmp = System.getProperty("java.io.tmpdir");

        //MAC temp locations live under /var/folders/, we'll enforce /tmp/
        String tempPath = tmp.startsWith("/var/folders/") ? "/tmp/" : tmp;
        // nextInt() can be negative, so the prefix "att" may yield "att-1234567". Names are random
        // but not guaranteed unique.
        File dir = new File(FilenameUtils.concat(tempPath, pathPrefix + new Random().nextInt()));

        try {
            // Missing parent directories are created too. On IOException the trace is printed and
            // the File is still returned.
            FileUtils.forceMkdir(dir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dir;
    }

}

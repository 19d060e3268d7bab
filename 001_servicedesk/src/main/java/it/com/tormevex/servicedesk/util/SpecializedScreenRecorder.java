// Own class: a screen recorder that writes its movie to the given folder under the given file name.
package it.com.tormevex.servicedesk.util;

import org.monte.media.Format;
import org.monte.media.Registry;
import org.monte.screenrecorder.ScreenRecorder;

import java.awt.AWTException;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

/**
 * Overrides only the movie file creation of the Monte media ScreenRecorder, so recordings land in
 * movieFolder under the name the caller chose.
 */
public class SpecializedScreenRecorder extends ScreenRecorder {
    private final String fileName;

    public SpecializedScreenRecorder(GraphicsConfiguration cfg, Rectangle captureArea, Format fileFormat, Format screenFormat,
                                     Format mouseFormat, Format audioFormat, File movieFolder, String fileName)
            throws IOException, AWTException {
        super(cfg, captureArea, fileFormat, screenFormat, mouseFormat, audioFormat, movieFolder);
        this.fileName = fileName;
    }

    @Override
    protected File createMovieFile(Format fileFormat) throws IOException {
        // Creates the folder and any missing parents first. If mkdirs fails, an IOException is
        // thrown so recording stops before any file is written.
        if (!movieFolder.exists() && !movieFolder.mkdirs()) {
            throw new IOException("Cannot create " + movieFolder);
        }
        // The extension comes from the Registry for the file format. For example, fileName
        // "login-test" with a format whose registered extension is avi gives login-test.avi.
        return new File(movieFolder, fileName + "." + Registry.getInstance().getExtension(fileFormat));
    }
}

/*
 * Records the whole default screen to an AVI file during Selenium tests. startRecording creates
 * and starts the recorder, and stopRecording or cancelRecording must follow it on the same
 * instance. cancelRecording also deletes the files that were written.
 */
package it.com.tormevex.servicedesk.util;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

import org.monte.media.AudioFormatKeys;
import org.monte.media.Format;
import org.monte.media.FormatKeys;
import org.monte.media.VideoFormatKeys;
import org.monte.media.math.Rational;
import org.monte.screenrecorder.ScreenRecorder;

/**
 * Video recorder for the selenium tests.
 */
public class TestRecorder {

    /**
     * Set only by startRecording, so a stop before a successful start fails.
     */
    private ScreenRecorder screenRecorder;

    public void startRecording(File folder, String fileName){
        // The capture rectangle spans the full screen size from the origin, for example 1920x1080
        // at (0,0).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = (int) screenSize.width;
        int height = (int) screenSize.height;
        Rectangle captureSize = new Rectangle(0, 0, width, height);

        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration();


        try {
            // AVI file container
            Format fileFormat = new Format(AudioFormatKeys.MediaTypeKey, FormatKeys.MediaType.FILE, AudioFormatKeys.MimeTypeKey, "video/avi");

            // make lossless compression
            Format screenFormat = new Format(AudioFormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO, AudioFormatKeys.EncodingKey, "tscc", VideoFormatKeys.CompressorNameKey, "tscc", VideoFormatKeys.DepthKey, 24, AudioFormatKeys.FrameRateKey, Rational.valueOf(15.0), VideoFormatKeys.QualityKey, 1.0f, AudioFormatKeys.KeyFrameIntervalKey, 15 * 60);

            // black mouse pointer
            Format mouseFormat = new Format(AudioFormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO, AudioFormatKeys.EncodingKey, "black", AudioFormatKeys.FrameRateKey, Rational.valueOf(30.0));

            // we are recording screen only
            screenRecorder = new SpecializedScreenRecorder(gc, captureSize, fileFormat, screenFormat, mouseFormat, null, folder ,fileName);

            screenRecorder.start();
        } catch (Exception e) {
            throw new RuntimeException("Failed to start recording", e);
        }
    }

    public void stopRecording(){
        try {
            screenRecorder.stop();
        } catch (IOException e) {
            throw new RuntimeException("Failed to stop recording", e);
        }
    }

    public void cancelRecording(){
        stopRecording();
        // Stops first so the files are complete, then deletes every file the recorder created. The
        // results of delete are ignored.
        screenRecorder.getCreatedMovieFiles().stream().forEach(File::delete);
    }

}

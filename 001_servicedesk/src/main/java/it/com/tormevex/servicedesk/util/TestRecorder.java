/*
 * Records the default screen to an AVI file during a test run through a Monte ScreenRecorder.
 * startRecording creates and starts the recorder and keeps it in a field. stopRecording and
 * cancelRecording use that field, so they must run after a successful start. Cancelling also
 * deletes the files the recorder produced.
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

public class TestRecorder {

    private ScreenRecorder screenRecorder;

    public void startRecording(File folder, String fileName) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = screenSize.width;
        int height = screenSize.height;

        // The capture area is the whole screen size taken from the default toolkit, starting at
        // the top-left corner.
        Rectangle captureSize = new Rectangle(0, 0, width, height);

        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        try {
            Format fileFormat = new Format(AudioFormatKeys.MediaTypeKey, FormatKeys.MediaType.FILE, AudioFormatKeys.MimeTypeKey, "video/avi");
            // 24-bit TSCC video at 15 frames per second with a key frame every 900 frames, one per
            // minute at that rate.
            Format screenFormat = new Format(AudioFormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO, AudioFormatKeys.EncodingKey, "tscc",
                    VideoFormatKeys.CompressorNameKey, "tscc",
                    VideoFormatKeys.DepthKey, 24, AudioFormatKeys.FrameRateKey, Rational.valueOf(15.0),
                    VideoFormatKeys.QualityKey, 1.0f,
                    AudioFormatKeys.KeyFrameIntervalKey, 15 * 60);
            // The cursor is drawn black and sampled at 30 frames per second.
            Format mouseFormat = new Format(AudioFormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO, AudioFormatKeys.EncodingKey, "black",
                    AudioFormatKeys.FrameRateKey, Rational.valueOf(30.0));

            // The null argument means no audio is recorded; folder and fileName pass to the
            // subclass to place the output file.
            screenRecorder = new SpecializedScreenRecorder(gc, captureSize, fileFormat, screenFormat, mouseFormat,
                    null, folder, fileName);

            screenRecorder.start();
        } catch (Exception e) {
            throw new RuntimeException("Failed to start recording", e);
        }
    }

    public void stopRecording() {
        try {
            screenRecorder.stop();
        } catch (IOException e) {
            throw new RuntimeException("Failed to stop recording", e);
        }
    }

    public void cancelRecording() {
        stopRecording();
        // Stops first so the movie files are complete and closed before they are deleted.
        screenRecorder.getCreatedMovieFiles().stream().forEach(File::delete);
    }
}

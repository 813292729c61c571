/*
 * Renders a single still image as a run of identical video frames. Both writeData variants load
 * the image through the shared image cache. They scale it to fit inside the output size while
 * keeping its aspect ratio, centre it on a frame filled with bgColor, and copy that frame either
 * to numbered files in a directory or to a VideoWriter. The frame count comes from duration and
 * the frame rate, capped by the caller's limit. The count actually written then sets the audio
 * sync length and the key frames of the start and end effects inherited from the parent class.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.text_douga.AudioData;
import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.SystemEnvironment;
import jp.quadevex.akjrcp.text_douga.VideoWriter;

public class ImageVideoData extends EffectableVideoData {

    @Override
    public String toString() {
        return "ImageVideoData:duration=" + duration + " inputPath="
                + inputPath;
    }

    private String inputPath;

    /**
     * Length in seconds; -1 makes writeData emit exactly the caller's maxframe frames.
     */
    private double duration = 3d;

    private AudioData audioData;

    private boolean fitSize = true;

    /**
     * Packed RGB value given to java.awt.Color to fill the area the scaled image leaves uncovered;
     * 0 gives black.
     */
    private int bgColor = 0;

    public ImageVideoData(String inputPath) {
        super();
        this.inputPath = inputPath;
    }

    public double getDuration() {
        return duration;
    }

    @Override
    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getInputPath() {
        return inputPath;
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    /**
     * Writes frames as files under dir starting at startIndex and returns how many were written.
     * Throws IOException when the image cache returns null for inputPath.
     */
    @Override
    public int writeData(File dir, DougaPreference preference, int startIndex,
            int maxframe) throws IOException {
        int wf = 0;
        // The start effect is anchored at the first frame index before anything is written.
        if (startEffect != null) {
            startEffect.setKeyFrame(startIndex);
        }
        BufferedImage bgImage = SystemEnvironment.getSystemEnvironment()
                .getImageCasher().loadImage(inputPath);
        if (bgImage != null) {
            double ratioW = (double) preference.getWidth()
                    / (double) bgImage.getWidth();
            double ratioH = (double) preference.getHeight()
                    / (double) bgImage.getHeight();
            boolean useW = true;
            int dw;
            int dh;
            // Picks the smaller ratio so the whole image fits: for a 640x480 frame and an 800x400
            // image, ratioW is 0.8 and ratioH is 1.2. Width wins, giving a 640x320 image drawn at
            // dx 0, dy 80.
            if (ratioW > ratioH) {
                useW = false;
            }
            if (useW) {
                dw = preference.getWidth();
                dh = (int) (bgImage.getHeight() * ratioW);

            } else {

                dw = (int) (bgImage.getWidth() * ratioH);
                dh = preference.getHeight();
            }
            int dx = (preference.getWidth() - dw) / 2;
            int dy = (preference.getHeight() - dh) / 2;
            BufferedImage frameImage = new BufferedImage(preference.getWidth(),
                    preference.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = (Graphics2D) frameImage.getGraphics();
            g2.setColor(new Color(bgColor));
            g2.fillRect(0, 0, preference.getWidth(), preference.getHeight());
            g2.drawImage(bgImage, dx, dy, dx + dw, dy + dh, 0, 0, bgImage.getWidth(),
                    bgImage.getHeight(), null);

            int frames = 0;
            // With fps 30 and duration 3 this gives 90 frames; the cast truncates, and maxframe
            // lowers the count only when it is nonzero.
            if (duration == -1) {
                frames = maxframe;
            } else {
                frames = (int) (preference.getFps() * duration);
                if (maxframe != 0 && maxframe < frames) {
                    frames = maxframe;
                }
            }
            wf = VideoUtils.copyImage(frameImage, dir, startIndex, frames);
            if (audioData != null) {
                // Sync length is the written frame count divided by the frame rate, so it follows
                // what was really emitted rather than duration.
                audioData.setSynchLength(wf / preference.getFps());
            }
            // The end effect's key frame is the last written index, e.g. startIndex 1 and 90
            // frames gives 90; with no frames the start key frame is pushed to a negative index
            // instead.
            if (wf > 0) {
                if (endEffect != null) {
                    endEffect.setKeyFrame(startIndex + wf - 1);
                }
            } else {
                if (startEffect != null) {
                    startEffect.setKeyFrame(-9999);
                }
            }
        } else {
            throw new IOException("bgimage can't load:" + inputPath);
        }
        return wf;
    }

    @Override
    public AudioData getAudioData() {
        return audioData;
    }

    @Override
    public void setAudioData(AudioData audioData) {
        this.audioData = audioData;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public boolean isFitSize() {
        return fitSize;
    }

    public void setFitSize(boolean fitSize) {
        this.fitSize = fitSize;
    }

    @Override
    public double getTotalTime() {
        return duration;
    }

    /**
     * Same rendering as the file variant, but the start index and frame cap come from the writer's
     * progress: with a maximum of 300 and 250 written, frames start at 251 and at most 50 are
     * added. Once the writer is full the cap clamps to 0, which the frame count step reads as no
     * limit.
     */
    @Override
    public int writeData(VideoWriter writer, DougaPreference preference)
            throws IOException {
        int maxframe = Math.max(0, writer.getMaxFrame() - writer.getWrited());
        int startIndex = writer.getWrited() + 1;
        if (startEffect != null) {
            startEffect.setKeyFrame(startIndex);
        }
        int wf = 0;
        BufferedImage bgImage = SystemEnvironment.getSystemEnvironment()
                .getImageCasher().loadImage(inputPath);
        if (bgImage != null) {
            double ratioW = (double) preference.getWidth()
                    / (double) bgImage.getWidth();
            double ratioH = (double) preference.getHeight()
                    / (double) bgImage.getHeight();
            boolean useW = true;
            int dw;
            int dh;
            if (ratioW > ratioH) {
                useW = false;
            }
            if (useW) {
                dw = preference.getWidth();
                dh = (int) (bgImage.getHeight() * ratioW);

            } else {
                dw = (int) (bgImage.getWidth() * ratioH);
                dh = preference.getHeight();
            }
            int dx = (preference.getWidth() - dw) / 2;
            int dy = (preference.getHeight() - dh) / 2;
            BufferedImage frameImage = new BufferedImage(preference.getWidth(),
                    preference.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = (Graphics2D) frameImage.getGraphics();
            g2.setColor(new Color(bgColor));
            g2.fillRect(0, 0, preference.getWidth(), preference.getHeight());
            g2.drawImage(bgImage, dx, dy, dx + dw, dy + dh, 0, 0, bgImage.getWidth(),
                    bgImage.getHeight(), null);

            int frames = 0;
            if (duration == -1) {
                frames = maxframe;
            } else {
                frames = (int) (preference.getFps() * duration);
                if (maxframe != 0 && maxframe < frames) {
                    frames = maxframe;
                }
            }
            wf = VideoUtils.copyImage(frameImage, this, writer, frames);
            if (audioData != null) {
                audioData.setSynchLength(wf / preference.getFps());
            }
            if (wf > 0) {
                if (endEffect != null) {
                    endEffect.setKeyFrame(startIndex + wf - 1);
                }
            } else {
                if (startEffect != null) {
                    startEffect.setKeyFrame(-9999);
                }
            }
        } else {
            throw new IOException("bgimage can't load:" + inputPath);
        }
        return wf;
    }

}

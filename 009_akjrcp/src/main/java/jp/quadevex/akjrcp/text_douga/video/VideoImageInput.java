/*
 * Decodes a video file into JPEG frames through an ffmpeg-backed reader running on its own thread,
 * and queues them in a JpegKeeper for a consumer. startInput launches the reader with the
 * configured rate and size. When the process reports it has started, started() skips frames up to
 * startTime, then forwards frames until duration is covered, the stream ends or canceling is set.
 * It then marks the keeper finished and destroys the process. fps, width, height, startTime and
 * duration must be set before startInput.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.io.IOException;
import java.math.BigDecimal;

import jp.quadevex.akjrcp.ffmpeg.FFMpegJpegPipeReader;
import jp.quadevex.akjrcp.ffmpeg.JpegPipeReader;
import jp.quadevex.akjrcp.ffmpeg.ProcessListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VideoImageInput implements ProcessListener {
    public static Log log = LogFactory.getLog(VideoImageInput.class);

    private double fps = 30;

    private int width = 640;

    private int height = 480;

    public static final int NOT_SPECIFIED = -1;

    private String ffmpegPath;

    private String inputPath;

    private double startTime;

    private double duration = NOT_SPECIFIED;

    /**
     * True from startInput until reading ends or the process reports finished.
     */
    private boolean copying;

    private boolean canceling;

    private FFMpegJpegPipeReader ffreader;

    private JpegPipeReader pipeReader;

    private JpegKeeper jpegKeeper;

    public VideoImageInput(String ffmpegPath, String inputPath)
            throws IOException {
        this(ffmpegPath, inputPath, 0, NOT_SPECIFIED);
    }

    public VideoImageInput(String ffmpegPath, String inputPath,
            double start, double duration) throws IOException {
        super();
        this.ffmpegPath = ffmpegPath;
        this.inputPath = inputPath;
        startTime = start;
        this.duration = duration;
        jpegKeeper = new JpegKeeper();
    }

    /**
     * Rate and size go to the reader as the -r and -s ffmpeg options, so queued frames come out at
     * this rate and size.
     */
    public void startInput() {
        ffreader = new FFMpegJpegPipeReader(ffmpegPath, inputPath,
                new String[] { "-r", fps + "", "-s",
                        width + "x" + height });
        Thread t = new Thread(ffreader);
        // The listener is registered before the thread starts so the started callback cannot be
        // missed.
        ffreader.setProcessListener(this);
        t.start();
        copying = true;
    }

    public void finished() {
        copying = false;
        log.info("done");
    }

    public void started() {
        log.info("started");
        // the reader over ffmpeg's stdout exists once the process has started
        pipeReader = ffreader.getJpegPipeReader();
        int skipFrame = 0;
        // Frames to skip are fps*startTime rounded half up: at 30 fps a start of 1.25 s gives
        // 37.5, so 38 frames are read and discarded. If the stream ends during the skip, the
        // keeper is finished at once so the consumer gets null.
        if (startTime > 0) {
            double fps_time = fps * startTime;
            BigDecimal dec = new BigDecimal(fps_time);
            skipFrame = dec.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            log.info("fps_time=" + fps_time + " skipFrame="
                    + skipFrame);
        }
        for (int i = 0; i < skipFrame; i++) {
            byte[] jpegData = pipeReader.nextImage();
            if (jpegData == null) {
                jpegKeeper.setFinished(true);
                copying = false;
                return;
            }
        }
        log.info("skipped:" + skipFrame);
        int durationFrame = 0;
        // Duration 2 at 30 fps gives 60 frames. A duration of zero or less leaves durationFrame at
        // 0, which writeFrame never equals since it is at least 1, so reading runs to the end.
        if (duration > 0) {
            double duration_time = fps * duration;
            BigDecimal dec = new BigDecimal(duration_time);
            durationFrame = dec.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            log.info("fps_time=" + duration_time + " skipFrame="
                    + durationFrame);
        }
        int writeFrame = 0;
        byte[] jpegData;
        int index = 1;
        while ((jpegData = pipeReader.nextImage()) != null) {
            // Canceling is checked after a frame is read, so that frame is dropped rather than
            // queued.
            if (canceling) {
                break;
            }
            log.trace("add");
            // Blocks while the keeper holds its maximum, so decoding is paced by the consumer.
            jpegKeeper.addImage(jpegData);
            index++;
            writeFrame++;
            if (writeFrame != durationFrame) {
                continue;
            } else {
                try {
                    pipeReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        log.info("writeFrame=" + writeFrame + ",durationFrame=" + durationFrame);
        if (canceling) {
            try {
                pipeReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        log.info("vfinished: writed=" + writeFrame);
        // Setting finished lets the consumer's nextImage return null once the queue is drained.
        jpegKeeper.setFinished(true);

        copying = false;
        // wait briefly before destroying the ffmpeg process
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ffreader.getProcess().destroy();

    }

    public boolean isCanceling() {
        return canceling;
    }

    public void setCanceling(boolean canceling) {
        this.canceling = canceling;
    }

    public boolean isCopying() {
        return copying;
    }

    public void setCopying(boolean copying) {
        this.copying = copying;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getFfmpegPath() {
        return ffmpegPath;
    }

    public void setFfmpegPath(String ffmpegPath) {
        this.ffmpegPath = ffmpegPath;
    }

    public String getInputPath() {
        return inputPath;
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public JpegKeeper getJpegKeeper() {
        return jpegKeeper;
    }

    public void setJpegKeeper(JpegKeeper jpegKeeper) {
        this.jpegKeeper = jpegKeeper;
    }

    public double getFps() {
        return fps;
    }

    public void setFps(double fps) {
        this.fps = fps;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}

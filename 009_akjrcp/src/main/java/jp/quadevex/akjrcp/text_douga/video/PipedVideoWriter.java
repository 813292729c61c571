/*
 * Composites each incoming frame with item and effect overlays and streams it as JPEG through a
 * JpegPipeWriter. A single RGB buffer is created from the first frame's size and reused for every
 * frame, so lastImage always refers to that buffer. At each change of source clip, the raw
 * incoming frame and the previous composed frame are also saved as files in the working directory.
 * close() should follow the last writeFrame to close the pipe.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.ffmpeg.JpegPipeWriter;
import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.EffectData;
import jp.quadevex.akjrcp.text_douga.ImageObject;
import jp.quadevex.akjrcp.text_douga.ItemData;
import jp.quadevex.akjrcp.text_douga.VideoData;
import jp.quadevex.akjrcp.util.image.ImageUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PipedVideoWriter extends AbstractVideoWriter {
    public static Log log = LogFactory.getLog(PipedVideoWriter.class);
    private JpegPipeWriter jpegPipeWriter;

    private ItemData[] itemDatas;

    private EffectData[] effectDatas;

    private DougaPreference dougaPreference;

    private BufferedImage lastImage;

    private VideoData lastVideoData;

    private BufferedImage bufferedImage;

    private Graphics2D graphics2D;

    public PipedVideoWriter(DougaPreference dougaPreference,
            JpegPipeWriter jpegPipeWriter, File workingDir) {
        super();
        this.dougaPreference = dougaPreference;
        this.jpegPipeWriter = jpegPipeWriter;
        setWorkingDir(workingDir);
    }

    public EffectData[] getEffectDatas() {
        return effectDatas;
    }

    public void setEffectDatas(EffectData[] effectDatas) {
        this.effectDatas = effectDatas;
    }

    public ItemData[] getItemDatas() {
        return itemDatas;
    }

    public void setItemDatas(ItemData[] itemDatas) {
        this.itemDatas = itemDatas;
    }

    public JpegPipeWriter getJpegPipeWriter() {
        return jpegPipeWriter;
    }

    public void setJpegPipeWriter(JpegPipeWriter jpegPipeWriter) {
        this.jpegPipeWriter = jpegPipeWriter;
    }

    public BufferedImage getLastImage() {
        return lastImage;
    }

    /**
     * Returns true once the total written reaches maxFrame; the index handed to overlays is
     * one-based, the count before this frame plus one.
     */
    @Override
    public boolean writeFrame(VideoData videoData, BufferedImage image)
            throws IOException {
        if (bufferedImage == null) {
            bufferedImage = new BufferedImage(image.getWidth(), image
                    .getHeight(), BufferedImage.TYPE_INT_RGB);

            graphics2D = (Graphics2D) bufferedImage.getGraphics();

        }

        // Runs before drawImage because lastImage is the shared buffer: saving it here captures
        // the previous clip's last composed frame under index writed before the new image
        // overwrites it.
        if (videoData != lastVideoData) {
            File outFrame = getWorkingFrameFile(writed + 1);
            ImageUtils.writeJpegWithQuality(image, outFrame, 1f);
            if (lastImage != null) {
                ImageUtils.writeJpegWithQuality(lastImage,
                        getWorkingFrameFile(writed), 1f);
            }
        }
        graphics2D.drawImage(image, null, 0, 0);
        effectAndItem(bufferedImage, writed + 1);

        // A missing pipe writer fails the frame with IOException before writed advances.
        if (jpegPipeWriter != null) {
            jpegPipeWriter.writeJpeg(bufferedImage);
        } else {
            log.warn("jpegPipeWriter null");
            throw new IOException("jpegPipeWriter null");
        }
        writed++;
        lastImage = bufferedImage;
        lastVideoData = videoData;
        if (writed == maxFrame) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Items are drawn before effects, so effects land on top; an IOException from one overlay is
     * printed and the rest still run.
     */
    private void effectAndItem(BufferedImage img, int index) {
        ImageObject imageObject = new ImageObject(img);
        if (itemDatas != null) {
            for (int k = 0; k < itemDatas.length; k++) {
                try {
                    itemDatas[k].writeFrame(dougaPreference, imageObject,
                            index);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (effectDatas != null) {
            for (int k = 0; k < effectDatas.length; k++) {
                effectDatas[k].setExportDir(getWorkingDir());
                try {
                    effectDatas[k].writeFrame(dougaPreference, imageObject,
                            index);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        jpegPipeWriter.close();
    }

}

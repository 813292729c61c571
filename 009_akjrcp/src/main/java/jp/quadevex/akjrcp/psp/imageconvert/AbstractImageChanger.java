/*
 * Base for converters that write images as files for a 480x272 target by default. It holds the
 * target size, JPEG quality, cancel flag and a running timestamp. Each saveImage variant picks
 * JPEG or PNG from the input name and stamps the output's modification time 2000 ms after the
 * previous output's, so files sort by time in the order they were written. The nested ImageLoader
 * keeps the last decoded image so repeated calls for the same input skip decoding.
 */
package jp.quadevex.akjrcp.psp.imageconvert;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import com.galtazo.lib.standards.images.SupportCancel;

import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.image.ImageUtils;

/**
 * 画像をPSP用に変換します。
 */
public abstract class AbstractImageChanger implements SupportCancel,
        ImageChanger {
    /**
     * With height below, the default target size is 480x272. ImageResizer treats a 0 in either one
     * as "derive from aspect ratio".
     */
    protected int width = 480;

    protected int height = 272;

    /**
     * Timestamp for the next output file. Subclass constructors start it at the current time, and
     * each saveImage and writePng adds 2000.
     */
    protected long time;

    /**
     * Passed to ImageUtils.writeJpegWithQuality for every JPEG output.
     */
    protected float jpegQuality = 1.0f;

    /**
     * Checked by subclasses before each image, and by ImageSplitter before each slice.
     */
    protected boolean cancel;

    /**
     * Per-instance cache reused across changeImage calls until clear().
     */
    protected ImageLoader imageLoader = new ImageLoader();

    /**
     * Copies into a same-size TYPE_INT_ARGB image. The overloads below scale with bilinear
     * interpolation instead.
     */
    public BufferedImage toARGB(BufferedImage img) {
        BufferedImage ret = new BufferedImage(img.getWidth(), img.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        ret.getGraphics().drawImage(img, 0, 0, null);
        return ret;
    }

    public BufferedImage toARGB(BufferedImage img, int width, int height) {
        BufferedImage ret = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D) ret.getGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(img, 0, 0, width, height, 0, 0, img.getWidth(), img
                .getHeight(), null);
        return ret;
    }

    /**
     * Drops alpha. The new image starts zero-filled, so fully transparent source pixels end up
     * black.
     */
    public BufferedImage toRGB(BufferedImage img, int width, int height) {
        BufferedImage ret = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D) ret.getGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(img, 0, 0, width, height, 0, 0, img.getWidth(), img
                .getHeight(), null);
        return ret;
    }

    public BufferedImage toRGB(BufferedImage img) {
        BufferedImage ret = new BufferedImage(img.getWidth(), img.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        ret.getGraphics().drawImage(img, 0, 0, null);
        return ret;
    }

    /**
     * Names the output from the entry name reduced by getZipEntryFileName, without its extension,
     * inside exportDir. An existing file of that name is overwritten. A failed setLastModified is
     * ignored here.
     */
    protected void saveImage(BufferedImage clipImage, String imageFileName,
                             File exportDir) throws IOException {
        String extension = "png";
        if (ImageUtils.isJpegFile(imageFileName)) {
            extension = "jpg";
        }
        File newFile = new File(exportDir, FileNameUtils
                .getRemovedExtensionName(FileNameUtils
                        .getZipEntryFileName(imageFileName))
                + "." + extension);
        if (extension.equals("jpg")) {
            ImageUtils.writeJpegWithQuality(clipImage, newFile, jpegQuality);
        } else {
            ImageIO.write(clipImage, extension, newFile);
        }
        newFile.setLastModified(time);
        time += 2000;
    }

    /**
     * Appends "_" and FileNameUtils.digited(index, 3) to the base name. An existing file is not
     * overwritten; the name from makeBackupFile is used instead. The timestamp advances before the
     * check, so a failed setLastModified still moves time on and then throws.
     */
    protected void saveImage(BufferedImage clipImage, int index,
                             String imageFileName, File exportDir) throws IOException {
        String extension = "png";
        if (ImageUtils.isJpegFile(imageFileName)) {
            extension = "jpg";
        }
        File newFile = new File(exportDir, FileNameUtils
                .getRemovedExtensionName(FileNameUtils
                        .getZipEntryFileName(imageFileName))
                + "_" + FileNameUtils.digited(index, 3) + "." + extension);
        if (newFile.exists()) {
            newFile = FileNameUtils.makeBackupFile(newFile, "_");
        }
        if (extension.equals("jpg")) {
            ImageUtils.writeJpegWithQuality(clipImage, newFile, jpegQuality);
        } else {
            ImageIO.write(clipImage, extension, newFile);
        }
        boolean ret = newFile.setLastModified(time);
        time += 2000;
        if (!ret) {
            throw new IOException("last-modified:faild");
        }
    }

    /**
     * Only a name ending in ".jpg" (case-insensitive) gives JPEG; anything else, ".jpeg" included,
     * is written as PNG. The image is converted to RGB before the JPEG write.
     */
    protected void saveImage(BufferedImage clipImage, File imageFile,
                             File exportDir) throws IOException {
        String extension = "png";
        if (imageFile.getName().toLowerCase().endsWith(".jpg")) {
            extension = "jpg";
        }
        File newFile = new File(exportDir, FileNameUtils
                .getRemovedExtensionName(imageFile.getName())
                + "." + extension);
        if (extension.equals("jpg")) {
            ImageUtils.writeJpegWithQuality(toRGB(clipImage), newFile,
                    jpegQuality);
        } else {
            ImageIO.write(clipImage, extension, newFile);
        }
        newFile.setLastModified(time);
        time += 2000;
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

    public float getJpegQuality() {
        return jpegQuality;
    }

    public void setJpegQuality(float jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Always writes PNG and overwrites an existing file. Unlike the saveImage variants, it skips
     * getZipEntryFileName and ignores a failed timestamp.
     */
    public void writePng(BufferedImage clipImage, int index,
                         String imageFileName, File exportDir) throws IOException {
        String extension = "png";
        File newFile = new File(exportDir, FileNameUtils
                .getRemovedExtensionName(imageFileName)
                + "_" + FileNameUtils.digited(index, 3) + "." + extension);
        ImageIO.write(clipImage, extension, newFile);
        newFile.setLastModified(time);
        time += 2000;
    }

    /**
     * Needs a loaded image first, because ImageLoader.clear dereferences it.
     */
    public void clear() {
        imageLoader.clear();
    }

    /**
     * Single-entry cache holding only the most recently decoded image and the path it came from.
     */
    protected static class ImageLoader {
        private BufferedImage image;

        private long lasttime;

        private String lastPath;

        protected void clear() {
            image.getGraphics().dispose();
            image = null;
            System.gc();
        }

        /**
         * Reuses the cache only when both the path and the file's modification time match the last
         * load. If ImageIO.read returns null, image stays null and the next call reads again.
         */
        protected BufferedImage loadImage(String path) throws IOException {
            if (image == null) {
                File file = new File(path);
                image = ImageIO.read(file);
                lastPath = path;
                lasttime = file.lastModified();
            } else {

                File file = new File(path);

                if (path.equals(lastPath) && file.lastModified() == lasttime) {
                    return image;
                } else {
                    image = ImageIO.read(file);
                    lastPath = path;
                    lasttime = file.lastModified();
                }
            }
            return image;
        }

        /**
         * The cache key is the path only. On a hit the stream is not read at all, and in either
         * case the stream is left open for the caller.
         */
        protected BufferedImage loadImage(String path, InputStream input)
                throws IOException {
            if (image == null) {
                image = ImageIO.read(input);
                lastPath = path;
            } else {
                if (path.equals(lastPath)) {
                    return image;
                } else {
                    image = ImageIO.read(input);
                    lastPath = path;
                }
            }
            return image;
        }
    }
}

/*
 * Cuts a millisecond range out of a WAVE file and saves it as a new WAVE file through Java Sound.
 * Each cut turns the range into byte offsets and copies that slice of raw sample bytes into either
 * a memory buffer or a temporary file, chosen by useBuffer. It then wraps those bytes in an
 * AudioInputStream with the source file's format and writes them out with a WAVE header. An
 * optional AudioStopper is polled before every read and before each cut in a batch. When it
 * reports stopped, copying ends early and the bytes copied so far are still written as the output
 * clip.
 */
package jp.quadevex.akjrcp.audio.wav;

import org.fensafen.xucker.commons.audio.WaveUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import jp.quadevex.akjrcp.audio.AudioCutter;
import jp.quadevex.akjrcp.audio.AudioStopper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-cut state besides the two settings, so one instance can run several cuts one after
 * another.
 */
public class JavaSoundWaveAudioCutter implements AudioCutter {

    /**
     * ロガー.
     */
    public static Log log = LogFactory.getLog(JavaSoundWaveAudioCutter.class);

    /**
     * @return the useBuffer
     */
    public boolean isUseBuffer() {
        return useBuffer;
    }

    /**
     * @param useBuffer
     *            the useBuffer to set
     */
    public void setUseBuffer(boolean useBuffer) {
        this.useBuffer = useBuffer;
    }

    /**
     * Defaults to false, which selects the temporary-file path; true keeps the whole clip in
     * memory instead.
     */
    private boolean useBuffer;

    /**
     * A null stopper means cuts always run to the end; it is shared by every cut made on this
     * instance.
     */
    AudioStopper stopper;

    /**
     * Copies the raw bytes between the two times from the decoded stream of inputFile into output,
     * without any header, then closes the audio stream; output stays open for the caller.
     */
    private void insplit(long startmillisecond, long endmillisecond, File inputFile, OutputStream output)
            throws UnsupportedAudioFileException, IOException {
        AudioInputStream audioInputStream = null;
        log.trace("inputFile:" + inputFile);

        /*
         * WAVE データ定義
         */
        audioInputStream = AudioSystem.getAudioInputStream(inputFile);
        AudioFormat format = audioInputStream.getFormat();
        log.trace("format:" + format);

        // Both offsets come from WaveUtils for this format, so playByte is the clip length in
        // bytes and is zero or negative when end is not after start.
        long startByte = WaveUtils.countByteAt(format, startmillisecond);
        long endByte = WaveUtils.countByteAt(format, endmillisecond);
        long playByte = endByte - startByte;

        if (log.isTraceEnabled()) {
            log.trace("start:" + startByte);
            log.trace("end:" + endByte);
            log.trace("play:" + playByte);
            log.trace("bit:" + format.getChannels() * (format.getSampleSizeInBits() / 8) * format.getFrameRate());
        }

        // Bytes before startByte are read and dropped so that the first read begins at the clip
        // start.
        audioInputStream.skip(startByte);

        int readBytes = 0;
        byte[] bytedata = new byte[1028];
        long readedByte = 0;
        // Reads in 1028-byte blocks until playByte bytes are copied or the stream ends; a stream
        // that ends early gives a shorter clip.
        while (readBytes != -1) {
            if (stopper != null && stopper.isStopped()) {
                audioInputStream.close();
                return;
            }
            readBytes = audioInputStream.read(bytedata, 0, bytedata.length);
            // On end of stream nothing is written, and the loop condition then stops the loop.
            if (readBytes < 0) {
                continue;
            }
            // The last block is trimmed to the bytes still needed; with playByte 2500, two full
            // reads give 2056, and the third writes min(444, 1028) = 444 bytes, for 2500 in total.
            if (readedByte + readBytes >= playByte) {
                output.write(bytedata, 0, (int) Math.min(playByte - readedByte, readBytes));
                break;
            } else {
                output.write(bytedata, 0, readBytes);
                readedByte += readBytes;
            }
        }
        audioInputStream.close();
    }

    /**
     * Same copy as the File overload, but the header is parsed from the given stream, so that
     * stream is consumed from its current position.
     */
    private void insplit(long startmillisecond, long endmillisecond, InputStream input, OutputStream output)
            throws UnsupportedAudioFileException, IOException {
        AudioInputStream audioInputStream = null;

        /*
         * WAVE データ定義
         */
        audioInputStream = AudioSystem.getAudioInputStream(input);
        AudioFormat format = audioInputStream.getFormat();

        long startByte = WaveUtils.countByteAt(format, startmillisecond);
        long endByte = WaveUtils.countByteAt(format, endmillisecond);
        long playByte = endByte - startByte;

        if (log.isTraceEnabled()) {
            log.trace("start:" + startByte);
            log.trace("end:" + endByte);
            log.trace("play:" + playByte);
            log.trace("bit:" + format.getChannels() * format.getSampleSizeInBits() * format.getFrameRate());
        }

        audioInputStream.skip(startByte);

        int readBytes = 0;
        byte[] bytedata = new byte[1028];
        long readedByte = 0;
        while (readBytes != -1) {
            if (stopper != null && stopper.isStopped()) {
                audioInputStream.close();
                return;
            }
            readBytes = audioInputStream.read(bytedata, 0, bytedata.length);

            if (readBytes < 0) {
                continue;
            }
            if (readedByte + readBytes >= playByte) {
                output.write(bytedata, 0, (int) Math.min(playByte - readedByte, readBytes));
                break;
            } else {
                output.write(bytedata, 0, readBytes);
                readedByte += readBytes;
            }
        }
        audioInputStream.close();
    }

    /**
     * Buffers the clip in memory, then reopens the input only to read its format and writes the
     * buffered bytes as a WAVE file.
     */
    private void splitFileBuffer(long startmillisecond, long endmillisecond, File inputFile, File outputFile)
            throws IOException {

        /*
         * 分割対象の書き出し先
         */

        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        try {
            new FileInputStream(inputFile);

            insplit(startmillisecond, endmillisecond, inputFile, bout);

            bout.close();

            /*
             * WAVE 書き込
             */
            AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(inputFile);
            AudioFormat audioFormat = audioInputStream.getFormat();
            // The frame count is bytes divided by frame size; 2500 bytes of 4-byte frames gives
            // 625 frames for the header.
            AudioInputStream clipInput = new AudioInputStream(new ByteArrayInputStream(bout.toByteArray()),
                    audioFormat, bout.size() / audioFormat.getFrameSize());

            FileOutputStream output = new FileOutputStream(outputFile);
            int writtenBytes = -1;
            // The returned count is only logged.
            writtenBytes = AudioSystem.write(clipInput, AudioFileFormat.Type.WAVE, output);
            log.trace("write:" + writtenBytes);

            // 最後におきまりの終了処理
            clipInput.close();
            output.close();

        } catch (UnsupportedAudioFileException e) {
            log.fatal("", e);
        }
    }

    /**
     * Cuts one range; the times are milliseconds from the start of inputFile.
     */
    @Override
    public void cut(File inputFile, long startmillisecond, long endmillisecond, File outputFile) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("cut:" + startmillisecond + "," + endmillisecond + "," + inputFile.getAbsolutePath() + ","
                    + outputFile.getAbsolutePath());
        }
        if (useBuffer) {
            splitFileBuffer(startmillisecond, endmillisecond, inputFile, outputFile);
        } else {
            splitFileTmpFile(startmillisecond, endmillisecond, inputFile, outputFile);
        }

    }

    /**
     * The three arrays are parallel and are indexed by the length of startmillisecond, so the
     * other two must be at least as long; each cut reopens inputFile.
     */
    @Override
    public void cut(File inputFile, long[] startmillisecond, long[] endmillisecond, File[] outputFile)
            throws IOException {
        for (int i = 0; i < startmillisecond.length; i++) {
            // The stop check here stops the batch before the next cut, while the check inside the
            // copy loop stops the current cut.
            if (stopper != null && stopper.isStopped()) {
                return;
            }
            if (log.isTraceEnabled()) {
                log.trace(startmillisecond[i] + "," + endmillisecond[i] + "," + inputFile.getAbsolutePath() + ","
                        + outputFile[i].getAbsolutePath());
            }
            if (useBuffer) {
                splitFileBuffer(startmillisecond[i], endmillisecond[i], inputFile, outputFile[i]);
            } else {
                splitFileTmpFile(startmillisecond[i], endmillisecond[i], inputFile, outputFile[i]);
            }
        }
    }

    /**
     * 分割.<br>
     *
     * @param startmillisecond
     * @param endmillisecond
     * @param inputFile
     * @param outputFile
     * @throws IOException
     */
    private void splitFileTmpFile(long startmillisecond, long endmillisecond, File inputFile, File outputFile)
            throws IOException {
        /*
         * 分割対象の書き出し先
         */
        try {
            // The temporary file is deleted after the output is written; an exception before that
            // point leaves it in place.
            File tmpFile = File.createTempFile("wavsplitter", ".wav");

            log.trace("create tmp:" + tmpFile.getAbsolutePath());

            FileOutputStream fout = new FileOutputStream(tmpFile);

            new FileInputStream(inputFile);

            insplit(startmillisecond, endmillisecond, inputFile, fout);

            fout.close();

            /*
             * WAVE 書き込
             */
            AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(inputFile);
            AudioFormat audioFormat = audioInputStream.getFormat();
            // The frame count for the new stream comes from the temporary file's byte length
            // divided by the frame size.
            AudioInputStream clipInput = new AudioInputStream(new FileInputStream(tmpFile), audioFormat, tmpFile
                    .length() / audioFormat.getFrameSize());

            FileOutputStream output = new FileOutputStream(outputFile);
            int writtenBytes = -1;
            writtenBytes = AudioSystem.write(clipInput, AudioFileFormat.Type.WAVE, output);
            log.trace("write:" + writtenBytes);

            // 最後におきまりの終了処理
            clipInput.close();
            output.close();

            // The result of the delete is only logged.
            boolean result = tmpFile.delete();

            log.trace("delte tmp:" + result);

        } catch (UnsupportedAudioFileException e) {
            log.fatal("", e);
        }
    }

    @Override
    public void setStopper(AudioStopper stopper) {
        this.stopper = stopper;
    }
}

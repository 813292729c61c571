/*
 * Builds sampled byte values from audio for drawing a waveform. The stream overload reads one
 * frame per step and keeps one byte from every N-th frame, packing the values into chunks of at
 * most maxByte. The File overload opens a .wav or .mp3 file and hands it to the stream overload.
 * The perms overload reads one second at a time, picks evenly spaced frames and returns one flat
 * array, while toWavEmptyValue builds zero-filled chunks shaped like the stream overload's result
 * for a given duration. A shared Canceller flag is polled between reads; a cancel returns an empty
 * result, and errors are printed and give null.
 */
package jp.quadevex.akjrcp.audio.wav;

import org.fensafen.xucker.commons.audio.WaveUtils;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * 波形ユーティリティ
 *
 */
public class WaveFormUtils {

    /**
     * ロガー.
     */
    public static Log log = LogFactory.getLog(WaveFormUtils.class);

    /**
     *
     *
     * @param splitframe
     * @param duration
     * @param maxByte
     * @return
     */
    public static List toWavEmptyValue(double splitframe, long duration, int maxByte) {
        // Java zero-fills new arrays, so every chunk here reads as silence.
        List arrayList = new ArrayList();

        // Gives one value per splitframe seconds: duration 10000 ms with splitframe 0.01 gives
        // 10000 / 10 = 1000 values, and with maxByte 300 that is three chunks of 300 plus one
        // chunk of 100.
        int size = (int) (duration / (1000 * splitframe));

        int arraySize = size / maxByte;
        int byteSize = size % maxByte;
        for (int i = 0; i < arraySize; i++) {
            arrayList.add(new byte[maxByte]);
        }

        if (byteSize > 0) {
            byte[] tmpb = new byte[byteSize];
            arrayList.add(tmpb);
        }

        return arrayList;
    }

    /**
     *
     * 波形イメージ変換値.<br>
     *
     * @param splitframe
     * @param file
     * @param maxByte
     * @return
     */
    public static List toWavValue(double splitframe, File file, int maxByte, Canceller canceller) {
        log.trace("toWavValue:" + splitframe + "," + file.getAbsolutePath() + "," + maxByte);
        AudioInputStream inputStream;

        // WAVE ファイル読み込み
        try {

            InputStream stream = new BufferedInputStream(new FileInputStream(file));

            inputStream = null;

            // Both extensions are opened the same way through AudioSystem; any other name leaves
            // the stream null, and the stream overload then fails inside its catch and returns
            // null.
            if (file.getName().toLowerCase().endsWith(".wav")) {
                inputStream = AudioSystem.getAudioInputStream(stream);
            } else if (file.getName().toLowerCase().endsWith(".mp3")) {
                inputStream = AudioSystem.getAudioInputStream(stream);
            }

            return toWavValue(splitframe, inputStream, maxByte, canceller);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedAudioFileException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Cancel flag set by another party and read by the parsing loops.
     */
    public static class Canceller {

        /**
         * @return the canceld
         * @uml.property name="canceld"
         */
        public boolean isCanceld() {
            return canceld;
        }

        /**
         * @param canceld
         *            the canceld to set
         * @uml.property name="canceld"
         */
        public void setCanceld(boolean canceld) {
            this.canceld = canceld;
        }

        /**
         * 中断状態.
         *
         * @uml.property name="canceld"
         */
        private boolean canceld;
    }

    /**
     *
     * 波形イメージ変換値.<br>
     *
     * @param splitframe
     * @param inputStream
     * @param maxByte
     * @return
     */
    public static List toWavValue(double splitframe, AudioInputStream inputStream, int maxByte, Canceller canceller) {
        // The result is a list of Object arrays holding boxed Byte values, each array at most
        // maxByte long.
        List arrayList = new ArrayList();

        ArrayList v = new ArrayList();
        // WAVE ファイル読み込み
        try {
            /*
             * WAVE データ定義
             */
            AudioFormat format = inputStream.getFormat();

            // Number of frames per kept value, for example 44100 × 0.01 = 441; if it rounds to 0,
            // the modulo below throws and the method returns null.
            int persample = (int) (format.getFrameRate() * splitframe);

            log.trace("framerate=" + format.getFrameRate() + " minPixelRate=" + splitframe);
            log.debug("pixel:" + persample);
            log.debug("channel:" + format.getChannels());
            int byteBit = format.getSampleSizeInBits() / 8;
            log.debug("byteBit:" + byteBit);

            format.getFrameRate();
            long parseStart = System.currentTimeMillis();
            {
                long readed = 0;
                // The buffer holds one frame, such as 4 bytes for 16-bit stereo, and each read
                // counts as one frame.
                byte[] buffer = new byte[format.getChannels() * byteBit];
                int bt;

                int index = 0;
                // Only the byte at index 1 of each frame is kept.
                int usePoint = 1;
                BufferedInputStream binput = new BufferedInputStream(inputStream, 100 * 1024);
                while ((bt = binput.read(buffer)) != -1) {
                    if (canceller != null && canceller.isCanceld()) {
                        log.info("cancelld");
                        return new ArrayList();
                    }

                    // A read shorter than two bytes has no byte at index 1, so nothing is kept
                    // from it, but it still advances the frame count.
                    if (bt > usePoint) {
                        if (index % persample == 0) { // 解析文を限定する
                            v.add(buffer[usePoint]);
                            // Once a chunk reaches maxByte values it is moved into the result and
                            // a new chunk is started.
                            if (v.size() == maxByte) {
                                arrayList.add(v.toArray());
                                v = new ArrayList();
                            }
                        }
                    }
                    index++;
                    readed += bt;
                }
                log.debug("parsetime:" + (System.currentTimeMillis() - parseStart) + "ms");
                binput.close();
            }

            log.trace("total time=" + (v.size() / persample));

            log.trace("size:" + v.size());

            // 最後に余っている値を追加する
            if (v.size() > 0) {
                // Adds the last partly filled chunk, so no values are lost when the count is not a
                // multiple of maxByte.
                arrayList.add(v.toArray());
            }

            return arrayList;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     *
     *
     * @param perms
     * @param file
     * @return
     */
    public static byte[] toWavValue(double perms, File file, Canceller canceller) {
        // Returns one flat array, reading the format through WaveUtils instead of from the opened
        // stream.
        AudioInputStream inputStream;
        ArrayList<Byte> v = new ArrayList<Byte>();
        // WAVE ファイル読み込み
        try {

            InputStream stream = new BufferedInputStream(new FileInputStream(file));

            inputStream = AudioSystem.getAudioInputStream(stream);
            /*
             * WAVE データ定義
             */
            AudioFormat format = WaveUtils.getAudioFormat(file);

            int readBytes = 0;
            int perpixel = (int) (format.getFrameRate() * perms);

            log.trace("framerate=" + format.getFrameRate() + " minPixelRate=" + perms);
            log.debug("pixel:" + perpixel);
            log.debug("channel:" + format.getChannels());
            int byteBit = format.getSampleSizeInBits() / 8;
            log.debug("byteBit:" + byteBit);
            // One second of audio per read: channels × bytes per sample × frame rate, for example
            // 2 × 2 × 44100 = 176400 bytes.
            byte[] bytedata = new byte[format.getChannels() * byteBit * (int) format.getFrameRate()];

            float frequency = format.getFrameRate();

            int per = format.getChannels() * byteBit;

            long index = 0;
            long parseStart = System.currentTimeMillis();
            log.trace("bytedata:" + bytedata.length);
            // The label lets the inner loop end all parsing once a short final read runs out of
            // bytes.
            parse: while (readBytes != -1) {
                if (canceller != null && canceller.isCanceld()) {
                    log.info("cancelld");
                    return new byte[0];
                }

                readBytes = inputStream.read(bytedata, 0, bytedata.length);
                if (readBytes < bytedata.length) {
                    log.trace("min readbytes " + readBytes);
                } else {
                    log.trace("read:" + readBytes);
                }

                if (readBytes >= 0) {
                    // perms is seconds per value, so px values are taken per second; with perms
                    // 0.01, px is 100, and at 44100 Hz the frames used are 0, 441, 882 and so on.
                    int px = (int) (1 / perms);
                    for (int i = 0; i < px; i++) {
                        int at = (int) (frequency / px * i);
                        // Frame index times frame size, plus 1, gives the second byte of that
                        // frame, matching the byte chosen by the stream overload.
                        int bt = (int) (at * per + 1);
                        // The first index past the bytes read ends all parsing, so a short last
                        // second adds only the values that fit.
                        if (bt >= readBytes) {
                            log.trace("end parse");
                            break parse;
                        }

                        v.add(bytedata[bt]);
                    }
                }

                index++;
            }
            log.debug("parsetime:" + (System.currentTimeMillis() - parseStart) + "ms");

            inputStream.close();

            log.trace("total time=" + (v.size() / perpixel));

            log.trace("size:" + v.size());

            // Unboxes the collected Byte values into a primitive array.
            return ArrayUtils.toPrimitive(v.toArray(new Byte[v.size()]));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedAudioFileException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

}

/*
 * Splits, joins, repeats and pads PCM WAVE files through Java Sound, and converts between
 * milliseconds, samples and timestamp labels. Most writers share one pattern: raw PCM bytes go to
 * a temporary file, that file is wrapped in an AudioInputStream with a target format and frame
 * count, AudioSystem writes it out as WAVE, and the temporary file is deleted. splitFile drives
 * most of the rest. It measures the input with countAudioMillisecond, cuts each slice into one
 * reused temp file with JavaSoundWaveAudioCutter, builds padding with createSilenceWaveSample and
 * joins the parts with mixSameFormatWaveFile. Every member is static, and the class logger is the
 * only shared state.
 */
package org.fensafen.xucker.commons.audio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import jp.quadevex.akjrcp.audio.AudioProgressListener;

import org.fensafen.xucker.commons.audio.splitter.JavaSoundWaveAudioCutter;

public class WaveUtils {


    /**
     * Shared by every method here, and passed to deleteFileTraceOrWarn by splitFile; most steps,
     * including each temp file created and deleted, are logged at trace level.
     */
    public static Log log = LogFactory.getLog(WaveUtils.class);
    
    /**
     * Produces HH:MM:SS,mmmm with milliseconds padded to four digits, e.g. 3723045 gives ms 45,
     * then 3723 s, so second 3, then 62 min, so minute 2 and hour 1, giving "01:02:03,0045"; hours
     * are not wrapped, so 100 hours prints as "100".
     */
    public static String toMillisecondLabel(long millisecond){
        int ms = (int) millisecond % 1000;
        long tmp = millisecond / 1000;
        int second = (int) (tmp % 60);
        tmp = tmp / 60;
        int minute = (int) (tmp % 60);
        tmp = tmp / 60;
        int hour = (int) tmp;
        return toLabel2(hour) + ":" + toLabel2(minute) + ":" + toLabel2(second) + ","+ toLabel4(ms); 
    }
    
    /**
     * Adds at most one leading zero, so 7 becomes "07" while 123 stays "123".
     */
    private static String toLabel2(int value){
        String label = value + "";
        if(label.length() < 2){
            label = "0" + label;
        }
        return label;
    }

    /**
     * Left-pads with zeros up to four characters, e.g. 45 becomes "0045".
     */
    private static String toLabel4(int value){
        String label = value + "";
        while(label.length() < 4){
            label = "0" + label;
        }
        return label;
    }
    
    /**
     * The cast truncates toward zero: 1500 ms at 44100 Hz gives 66150.0, so 66150, while 1 ms at
     * 22050 Hz gives 22.05, so 22.
     */
    public static long millisecondToSample(long millisecond,float samplerate){
        return (long)(millisecond * samplerate / 1000F);
    }
    
    /**
     * Inverse of millisecondToSample with the same truncation, e.g. 66150 samples at 44100 Hz
     * gives 1500 ms; a round trip through both can lose up to one millisecond.
     */
    public static long sampleToMillisecond(long sample,float samplerate){
        return (long)( (sample * 1000L) / (float) samplerate);
    }


    /**
     * Opens the file only to read its header format and closes the stream before returning.
     */
    public static AudioFormat getAudioFormat(File file) throws UnsupportedAudioFileException, IOException{
        AudioInputStream ainput = AudioSystem.getAudioInputStream(file);
        AudioFormat format = ainput.getFormat();
        ainput.close();
        return format;
        
    }


    /**
     * Passes a null tmpdir, so the pieces go to the platform default temp directory.
     */
    public static File[] splitFile(File input, int permillisecond, int expandSample, boolean appendspace,
            AudioProgressListener listener) throws IOException {
        return splitFile(input, permillisecond, expandSample, appendspace,  listener,null);
    }


    /**
     * A null tmpdir falls back to File.createTempFile's default directory; the header is used as
     * the file prefix, which createTempFile requires to be at least three characters.
     */
    private static File createTempFile(String header,String footer,File tmpdir) throws IOException {
        if(tmpdir == null){
            return File.createTempFile(header, footer);
        }
            
        return File.createTempFile(header, footer,tmpdir);
    }


    
    /**
     * 大きい音声ファイルを指定ミリ秒という尺度で分解するメソッド<br>
     * <hr/>
     * 例)<br>
     * 1)4分ごとのファイルに分けるなら //AudioProgressListener = null<br>
     * 	   WaveUtils.splitFile(file, (int)( 4 * 60 * 1000),0,true,null,null); <br>
     * 2)一時ファイルの作成先を指定する場合<br>
     *   WaveUtils.splitFile(file, (int)( 4 * 60 * 1000),0,true,listener, new File("tmp"));<br>
     * @param input 入力するwaveファイル
     * @param permillisecond 切り取るミリ秒
     * @param expandSample 前後に重ねるサンプル数
     * @param appendspace 無音をファイルの前後に挿入します。
     * @param listener 進捗の通知と中止の確認に使う(nullでも可)
     * @param tmpdir 一時ファイルの作成先(nullなら既定の場所)
     * @return 切り取って貼り付けたファイル、中止された場合はnull
     */
    @SuppressWarnings("deprecation")
    public static File[] splitFile(File input, int permillisecond, int expandSample, boolean appendspace,
            AudioProgressListener listener,File tmpdir) throws IOException {
        
        // Start time for the parse-time trace logged just before returning.
        long logStart = System.currentTimeMillis();
        JavaSoundWaveAudioCutter cutter = new JavaSoundWaveAudioCutter();
        AudioFormat format = null;
        try {
            format = getAudioFormat(input);
        } catch (UnsupportedAudioFileException e2) {
            e2.printStackTrace();
        }
        // Input length in milliseconds, derived from its frame count and sample rate.
        long filelength = countAudioMillisecond(input);
        log.trace("file-length(ms):" + filelength);
        File silenceFile = null;
        if (appendspace) {
            // Created in the default temp directory whatever tmpdir is; it holds expandSample
            // samples of silence, is reused for the first and last pieces, and is deleted on both
            // the normal and the stopped path.
            silenceFile = File.createTempFile("silence",".wav");
            log.trace("create tmpFile:"+silenceFile.getAbsolutePath());
            createSilenceWaveSample(silenceFile, expandSample, format);    
        }
        // Converts the overlap from samples to milliseconds, e.g. 4410 samples at 44100 Hz gives
        // 4410*1000/44100 = 100 ms.
        int expand = (int)(expandSample * 1000 / format.getSampleRate());
        log.trace("expand:"+expand);
        // Ceiling division, e.g. 250000 ms split per 60000 gives 4 with remainder 10000, so 5
        // pieces, and the last one is shorter.
        int splitSize = (int) (filelength / permillisecond);
        if (filelength % permillisecond > 0) {
            splitSize++;
        }
        
        File[] resultFile = new File[splitSize];
        long splitStart = 0;
        long splitEnd = 0;
        log.trace("splitSize=" + splitSize + ",splitmillisecond=" + permillisecond);
        // A single scratch file that the cutter overwrites for each piece; it is removed after the
        // loop or when the listener stops.
        File tmpMain = createTempFile("main",".wav",tmpdir);
        log.trace("createMain:" + tmpMain.getAbsolutePath());
        File[] mixs = null;
        for (int i = 0; i < splitSize; i++) {
            // Stop is checked before each piece; pieces already written stay on disk but are not
            // returned, because the method returns null.
            if (listener != null) {
                if (listener.isStopped()) {
                    /* 切り出しやめの場合 */
                    deleteFileTraceOrWarn(tmpMain, log);
                    if(silenceFile != null){    // check appendspace 
                        deleteFileTraceOrWarn(silenceFile, log);    
                    }
                    return null;
                }
            }
            
            // Each branch picks a slice and its padding; with 60000 ms pieces and a 100 ms
            // overlap, the first piece is 0..60100 and a middle piece i=2 is 119900..180100.
            if (i == 0) {
                splitStart = 0;
                // Only one piece, so the whole file is used with silence on both sides.
                if (i == (splitSize - 1)) {
                    /* この列に来たということはファイルは指定時間より小さいことを示す */
                    splitEnd = filelength;
                    cutter.cut(input, splitStart, splitEnd, tmpMain);
                    // Result names carry a 1-based index prefix such as split1_ followed by
                    // createTempFile's random part.
                    resultFile[i] = createTempFile("split" + (i + 1) + "_", ".wav",tmpdir);
                    if (appendspace) {
                        mixs = new File[] { silenceFile, tmpMain, silenceFile };
                    } else {
                        mixs = new File[] { tmpMain };
                    }

                } else {
                    // First of several pieces: it runs expand ms past the first boundary and gets
                    // silence only in front.
                    splitEnd = permillisecond + expand;
                    cutter.cut(input, splitStart, splitEnd, tmpMain);
                    resultFile[i] = createTempFile("split" + (i + 1) + "_", ".wav",tmpdir);
                    if (appendspace) {
                        mixs = new File[] { silenceFile, tmpMain };
                    } else {
                        mixs = new File[] { tmpMain };
                    }

                }

            } else if (i == (splitSize - 1)) {
                // Last piece: it starts expand ms before its boundary, runs to the end of the file
                // and gets silence only after.
                splitEnd = filelength;
                splitStart = (i * permillisecond)-expand ;
                cutter.cut(input, splitStart, splitEnd, tmpMain);
                resultFile[i] = createTempFile("split" + (i + 1) + "_", ".wav",tmpdir);
                if (appendspace) {
                    mixs = new File[] { tmpMain,silenceFile};
                } else {
                    mixs = new File[] { tmpMain };
                }
            } else {
                // Middle pieces overlap their neighbours by expand ms on both sides and get no
                // silence.
                splitStart = (i * permillisecond) - expand;
                splitEnd = ((i + 1) * permillisecond) + expand;
                cutter.cut(input, splitStart, splitEnd, tmpMain);
                resultFile[i] = createTempFile("split" + (i + 1) + "_", ".wav",tmpdir);
                mixs = new File[] { tmpMain };
            }
            /*
             * Tempに切り出した結果と無音ファイルを貼り付けて分割ファイルを作る
             */
            try {
                // Joins the chosen parts into the piece; an unsupported-format error is only
                // printed, and the loop goes on to the next piece.
                mixSameFormatWaveFile(resultFile[i], mixs);
            } catch (UnsupportedAudioFileException e1) {
                e1.printStackTrace();
            }
            if (listener != null) {
                // One unit of work per piece, so the total reported equals splitSize.
                listener.worked(1);
            }
        }
        // Deleted directly here, while the stop path goes through deleteFileTraceOrWarn.
        boolean result = tmpMain.delete();
        log.trace("deleted:" + tmpMain.getAbsolutePath() + " " + result);
        if(silenceFile != null){
            deleteFileTraceOrWarn(silenceFile, log);    
        }
        log.trace("parse-time(ms) " + (System.currentTimeMillis() - logStart));
        return resultFile;
    }


    /**
     * Returns File.delete's result and logs trace on success or warn on failure, under whichever
     * logger the caller passes in.
     */
    public static boolean deleteFileTraceOrWarn(File file, Log log) {
        boolean result = file.delete();
        if(result){
            log.trace("delete-file:"+file.getAbsolutePath());
        }else{
            log.warn("delete-file-failed:"+file.getAbsolutePath());
        }
        return result;
    }


    /**
     * No overlap, no silence, no listener and the default temp directory.
     */
    public static File[] splitFile(File input, int permillisecond) throws IOException {
        return splitFile(input, permillisecond,0,false,null);
    }
    
    /**
     * 一時ファイルの作成先を指定して分割する
     * @param input 入力するwaveファイル
     * @param permillisecond 切り取るミリ秒
     * @param tmpdir 一時ファイルの作成先
     * @return 分割したファイル
     * @throws IOException
     */
    public static File[] splitFile(File input, int permillisecond,File tmpdir) throws IOException {
        // Like the two-argument form, but the pieces are created in tmpdir.
        return splitFile(input, permillisecond,0,false,null,tmpdir);
    }
    
    /**
     * 受け取ったwavファイルをそのまま貼り付けるだけのメソッド<br>
     * inputsに'null'が含まれている場合は<br>
     * IOExceptionとして丸めて処理
     * @param output 出力先のwaveファイル
     * @param inputs 入力するwaveファイルのファイル配列
     * @throws UnsupportedAudioFileException 入力がwaveでなければエラー
     * @throws IOException inputsに'null'が含まれていることを想定して エラーを丸める
     * 
     */
    public static void mixSameFormatWaveFile(File output, File[] inputs)
            throws UnsupportedAudioFileException, IOException {
        // Runs the listener-aware overload with no listener, so it never stops early.
        mixSameFormatWaveFile(output, inputs, null);
    }

    /** listener: worked(1) per input; when stopped, nothing is written */
    public static void mixSameFormatWaveFile(File output, File[] inputs, AudioProgressListener listener)
            throws UnsupportedAudioFileException, IOException {
        // All inputs are null-checked before any file is created; the exception message lists only
        // the paths that came before the null entry.
        String tmpLog = "";
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i] == null) {
                throw new IOException("inputs contain null " + tmpLog);
            } else {
                tmpLog += inputs[i].getAbsolutePath() + ",";
            }
        }
        // The first input's format describes the whole output, and the other inputs' PCM bytes are
        // appended as they are; an empty inputs array fails here with
        // ArrayIndexOutOfBoundsException.
        AudioFormat audioFormat = getAudioFormat(inputs[0]);
        // Intermediate raw PCM without a header, created in the default temp directory.
        File tmpOut = File.createTempFile("newTmp", ".wav");
        log.trace("createTmp:" + tmpOut);
        AudioInputStream readInput = null;
        log.trace("input base:" + inputs[0]);
        log.trace("format:" + audioFormat);
        FileOutputStream fout = null;
        fout = new FileOutputStream(tmpOut);
        int readBytes = 0;
        byte[] bytedata = new byte[1028 * 10];
        long readedByte = 0;
        for (int i = 0; i < inputs.length; i++) {
            // Stop is checked before each input; the partial temp file is deleted and output is
            // left unwritten.
            if (listener != null && listener.isStopped()) {
                fout.close();
                tmpOut.delete();
                return;
            }
            // Missing or zero-length inputs are skipped with a debug log, but they still count one
            // unit of work.
            if (inputs[i].exists()) {
                readBytes = 0;
                readedByte = 0;
                log.trace("read:" + inputs[i]);
                if (inputs[i].length() > 0) {
                    readInput = AudioSystem.getAudioInputStream(inputs[i]);
                    // Reading through AudioInputStream drops each file's header, so only sample
                    // data is concatenated; the loop ends when read returns -1.
                    while (readBytes != -1) {
                        readBytes = readInput.read(bytedata, 0, bytedata.length);
                        if (readBytes >= 0) {
                            fout.write(bytedata, 0, readBytes);
                        }
                        readedByte += readBytes;
                    }
                    log.trace("written:" + readedByte + " " + inputs[i]);
                    readInput.close();
                } else {
                    log.debug("input length: 0" + inputs[i]);
                }
            } else {
                log.debug("input not found:" + inputs[i]);
            }
            if (listener != null) {
                listener.worked(1);
            }
        }
        fout.close();
        log.trace("output.length:" + tmpOut.length() + ",framesize:" + (audioFormat.getChannels() * audioFormat.getFrameSize()));
        // Frame count is bytes divided by frame size, e.g. 441000 bytes of 16-bit stereo (frame
        // size 4) gives 110250 frames, from which AudioSystem writes the WAVE header.
        AudioInputStream finalInput = new AudioInputStream(new FileInputStream(tmpOut), audioFormat, tmpOut.length()
                / audioFormat.getFrameSize());
        long bytes = AudioSystem.write(finalInput, AudioFileFormat.Type.WAVE, output);
        
        log.trace("final write:" + output.getAbsolutePath());
        log.trace("final write bytes:" + bytes);
        finalInput.close();
        // The temp file is deleted only after the stream reading it has been closed.
        boolean ret = tmpOut.delete();
        log.trace("tmp delete:" + ret);
    }
    
    
    /**
     * 無音のバイト数をミリ秒から計算するメソッド<br>
     * @param format 出力するwaveのフォーマット
     * @param millisecond 無音にするミリ秒
     * */
    public static long countByteAt(AudioFormat format,long millisecond){
        // Zero milliseconds returns 0 without reading the format.
        if(millisecond == 0){
            return 0;
        }else{
            return countByteAt(format.getFrameRate(), format.getSampleSizeInBits(), format.getChannels(), millisecond);
        }
    }
    
    /**
     * 無音のバイト数をミリ秒から計算するメソッド<br>
     * @param framerate Audioフォーマットのframe数
     * @param samplebit 出力するオーディオのサンプルサイズ(bit)
     * @param channel 出力するオーディオのチャンネル数
     * @param millisecond 無音にするミリ秒
     * */
    public static long countByteAt(double framerate, int samplebit, int channel, long millisecond) {
        if (millisecond == 0) {
            return 0;
        } else {
            // Frames are truncated before conversion to bytes, e.g. 44100 fps, 16 bit, 2 channels
            // and 1500 ms give 66150 frames, then 66150*16/8*2 = 264600 bytes, evaluated left to
            // right.
            long rateIndex = (long) ((framerate / 1000D) * millisecond);
            return (rateIndex * samplebit / 8 * channel);
        }

    }
    
    /**
     * サンプル数を指定して0を書きだすメソッド<br>
     * @param output 0を書きだす出力ストリーム
     * @param samplelength 0にするサンプル数
     * @param channel 出力するオーディオのチャンネル数
     * @param samplebit 出力するオーディオのサンプルサイズ(bit)
     * */    
    public static void appendZero(OutputStream output,long samplelength,int channel,int samplebit){
        // Converts samples to bytes, e.g. 4410 samples, 2 channels and 16 bit give 17640 bytes.
        long bt = samplelength * channel * samplebit / 8;
        appendZero(output, bt);
    }

    /**
     * Writes bt zero bytes in 10240-byte blocks plus a remainder, e.g. 17640 gives one block and
     * 7400 bytes; the wrapper is flushed but not closed, so the caller's stream stays open, and
     * I/O errors are printed rather than thrown.
     */
    public static void appendZero(OutputStream output, long bt) {
        try {
            log.trace("bytes:" + bt);
            int buffersize = 1024 * 10;
            BufferedOutputStream bout = new BufferedOutputStream(output, buffersize);
            byte[] buff = new byte[buffersize];
            long num = (long) (bt / buffersize);
            int mod = (int) (bt % buffersize);
            long writted = 0;
            for (int i = 0; i < num; i++) {
                bout.write(buff);
                writted += buffersize;
            }
            bout.write(new byte[mod]);
            writted += mod;
            log.trace("writted:" + writted);
            bout.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * @param output 0を書きだす出力ストリーム
     * @param framerate Audioフォーマットのframe数
     * @param samplebit 出力するオーディオのサンプルサイズ(bit)
     * @param channel 出力するオーディオのチャンネル数
     * @param millisecond 無音にするミリ秒
     * */
    public static void appendZero(OutputStream output,double framerate,int samplebit,int channel,long millisecond){
        // Milliseconds become a byte count through countByteAt, then that many zeros are written.
        long bt = countByteAt(framerate, samplebit, channel, millisecond);
        appendZero(output, bt);

    }
    
    /**
     * @param inputFile 入力ファイル
     * @param outputFile 出力ファイル
     * @param repeatTime 拡張回数
     * */
    public static void repeatFile(File inputFile, File outputFile, int repeatTime) {
        // Copies the file's raw bytes, header included, repeatTime times without parsing any
        // audio; a repeatTime of 0 leaves an empty output file, and errors are only printed.
        log.trace("input "+inputFile.getAbsolutePath()  +" outputFile " + outputFile + " repeat "+repeatTime);
        try {
            BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(outputFile));
            byte[] buffer = new byte[10240];
            for(int i = 0; i < repeatTime; i++){
                BufferedInputStream binput = new BufferedInputStream(new FileInputStream(inputFile));
                int read = -1;
                while( (read = binput.read(buffer)) != -1){
                    bout.write(buffer, 0, read);        
                }
                binput.close();
            }
            bout.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * @param inputFile 入力ファイル
     * @param outputFile 出力ファイル
     * @param repeatTime 拡張回数
     * @param silentmillisecond 繰り返しの間に入れる無音のミリ秒
     * @param silencelast 最後も無音をつける
     * */
    public static void repeatWave(File inputFile,File outputFile,int repeatTime,long silentmillisecond,boolean silencelast) throws IOException{
        // The input's sample data is first stripped of its header into tmpFile, then written
        // repeatTime times with silence between copies; e.g. 3 repeats without silencelast give A
        // S A S A.
        AudioFormat audioFormat;
        try {
            File tmpFile = File.createTempFile("appendSilence", ".wav");
            log.trace("create tmp:" + tmpFile.getAbsolutePath());
            FileOutputStream fout = null;
            InputStream input = null;
            fout = new FileOutputStream(tmpFile);
            input = new FileInputStream(inputFile);
            AudioInputStream audioInputStream = null;
            audioInputStream = AudioSystem.getAudioInputStream(inputFile);
            audioFormat = audioInputStream.getFormat();
            int readBytes = 0;
            byte[] bytedata = new byte[1028 * 10];
            while (readBytes != -1) { // ファイルの最後までデータを出力
                readBytes = audioInputStream.read(bytedata, 0,
                        bytedata.length);
                if (readBytes >= 0) {
                    fout.write(bytedata, 0, readBytes);
                }
            }
            audioInputStream.close();
            input.close();
            fout.close();
            
           
            File repeatTmpFile = File.createTempFile("repeatWave", ".wav");
            log.trace("create tmp:" + repeatTmpFile.getAbsolutePath());
            FileOutputStream repeatOut = new FileOutputStream(repeatTmpFile);
            for(int i = 0; i < repeatTime; i++){
                appendFile(tmpFile, repeatOut);
                // Silence follows every copy except the last, and follows the last copy too when
                // silencelast is set.
                if( (i != (repeatTime -1) ) || (silencelast) ){
                    appendZero(repeatOut, audioFormat.getFrameRate(), audioFormat.getSampleSizeInBits(), audioFormat.getChannels(), silentmillisecond);
                }
            }
            repeatOut.close();
            
            
            
            // Frame count is the byte length divided by channels times bytes per sample.
            AudioInputStream clipInput = new AudioInputStream(new FileInputStream(repeatTmpFile), audioFormat,
                    repeatTmpFile.length()
                            / (audioFormat.getChannels() * audioFormat.getSampleSizeInBits() / 8));

            FileOutputStream output = new FileOutputStream(outputFile);
            int writtenBytes = -1;
            writtenBytes = AudioSystem.write(clipInput, AudioFileFormat.Type.WAVE, output);
            log.trace("write:" + writtenBytes);
            clipInput.close();
            output.close();
            boolean result = tmpFile.delete();
            log.trace("delte tmp:" + result);
            result = repeatTmpFile.delete();
            log.trace("delte repatTmp:" + result);
        } catch (UnsupportedAudioFileException e) {
            // Only an unsupported format is caught and logged here; IOExceptions propagate to the
            // caller.
            log.fatal("", e);
        }
    }
    /**
     * Copies byte by byte and flushes without closing, because repeatOut must stay open, and the
     * flush puts these bytes ahead of the zeros appendZero writes next.
     */
    private static void appendFile(File tmpFile, FileOutputStream repeatOut) {
        try {
            BufferedOutputStream bout = new BufferedOutputStream(repeatOut);
            BufferedInputStream binput = new BufferedInputStream(new FileInputStream(tmpFile));
            int b;
            while((b =binput.read()) != -1){
                bout.write(b);
            }
            binput.close();
            bout.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Opens the target in append mode, copies tmpFile onto its end and closes it.
     */
    private static void appendFile(File tmpFile, File repeatTmpFile) {
        try {
            FileOutputStream fout = new FileOutputStream(repeatTmpFile,true);
            BufferedOutputStream bout = new BufferedOutputStream(fout);
            BufferedInputStream binput = new BufferedInputStream(new FileInputStream(tmpFile));
            int b;
            while((b =binput.read()) != -1){
                bout.write(b);
            }
            binput.close();
            bout.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        
    }

    /**
     * Silence measured in samples, e.g. 4410 samples of 16-bit stereo give 17640 zero bytes, which
     * is 4410 frames; splitFile uses this for its padding.
     */
    public static void createSilenceWaveSample(File outputFile,long sample,AudioFormat audioFormat) throws IOException {
        File tmpFile = File.createTempFile("appendSilence", ".wav");
        log.trace("create tmp:" + tmpFile.getAbsolutePath());
        FileOutputStream fout = null;
        fout = new FileOutputStream(tmpFile);
        appendZero(fout,sample,audioFormat.getChannels(),audioFormat.getSampleSizeInBits());
        fout.close();
        AudioInputStream clipInput = new AudioInputStream(new FileInputStream(tmpFile), audioFormat, tmpFile
                .length()
                / (audioFormat.getChannels() * audioFormat.getSampleSizeInBits() / 8));

        FileOutputStream output = new FileOutputStream(outputFile);
        int writtenBytes = -1;
        writtenBytes = AudioSystem.write(clipInput, AudioFileFormat.Type.WAVE, output);
        log.trace("write:" + writtenBytes);
        clipInput.close();
        output.close();
        boolean result = tmpFile.delete();
        log.trace("delte tmp:" + result);
    }
    
    /**
     * Like createSilenceWaveSample, but the length is given in milliseconds and converted through
     * countByteAt.
     */
    public static void createSilenceWave(File outputFile,long millisecond,AudioFormat audioFormat) throws IOException {
        File tmpFile = File.createTempFile("appendSilence", ".wav");
        log.trace("create tmp:" + tmpFile.getAbsolutePath());
        FileOutputStream fout = null;
        fout = new FileOutputStream(tmpFile);
        appendZero(fout,audioFormat.getFrameRate(),audioFormat.getSampleSizeInBits(),audioFormat.getChannels(),millisecond);
        fout.close();
        AudioInputStream clipInput = new AudioInputStream(new FileInputStream(tmpFile), audioFormat, tmpFile
                .length()
                / (audioFormat.getChannels() * audioFormat.getSampleSizeInBits() / 8));

        FileOutputStream output = new FileOutputStream(outputFile);
        int writtenBytes = -1;
        writtenBytes = AudioSystem.write(clipInput, AudioFileFormat.Type.WAVE, output);
        log.trace("write:" + writtenBytes);
        clipInput.close();
        output.close();
        boolean result = tmpFile.delete();
        log.trace("delte tmp:" + result);
    }
    /**
     * Rewrites inputFile in place with millisecond of silence appended; every exception is logged
     * as fatal and swallowed, so callers get no error signal.
     */
    public static void appendSilenceWave(File inputFile,long millisecond){
        AudioFormat audioFormat;
        try {
            File tmpFile = File.createTempFile("appendSilence", ".wav");
            log.trace("create tmp:" + tmpFile.getAbsolutePath());
            FileOutputStream fout = null;
            InputStream input = null;
            fout = new FileOutputStream(tmpFile);
            input = new FileInputStream(inputFile);
            AudioInputStream audioInputStream = null;
            audioInputStream = AudioSystem.getAudioInputStream(inputFile);
            audioFormat = audioInputStream.getFormat();
            int readBytes = 0;
            byte[] bytedata = new byte[1028 * 10];
            while (readBytes != -1) { // ファイルの最後までデータを出力
                readBytes = audioInputStream.read(bytedata, 0,
                        bytedata.length);
                if (readBytes >= 0) {
                    fout.write(bytedata, 0, readBytes);
                }
            }
            audioInputStream.close();
            appendZero(fout, audioFormat.getFrameRate(),audioFormat.getSampleSizeInBits(), audioFormat.getChannels(), millisecond);
            fout.close();
            AudioInputStream clipInput = new AudioInputStream(new FileInputStream(tmpFile), audioFormat, tmpFile
                    .length()
                    / (audioFormat.getChannels() * audioFormat.getSampleSizeInBits() / 8));

            // Opening this stream truncates the original file; reading from it ended when its
            // audio stream was closed above, and the new data comes from tmpFile.
            FileOutputStream output = new FileOutputStream(inputFile);
            int writtenBytes = -1;
            writtenBytes = AudioSystem.write(clipInput, AudioFileFormat.Type.WAVE, output);
            log.trace("write:" + writtenBytes);
            clipInput.close();
            output.close();
            boolean result = tmpFile.delete();
            log.trace("delte tmp:" + result);
        } catch (FileNotFoundException e) {
            log.fatal("", e);
        } catch (UnsupportedAudioFileException e) {
            log.fatal("", e);
        } catch (IOException e) {
            log.fatal("", e);
        } catch (Exception e){
            log.fatal("", e);
        }
    }

    /**
     * Returns the header's frame count, or 0 when the file cannot be read; Java Sound reports
     * AudioSystem.NOT_SPECIFIED (-1) when the length is unknown.
     */
    public static long countAudioSamples(File file) {
        AudioInputStream input = null;
        try {
            input = AudioSystem.getAudioInputStream(file);
            return input.getFrameLength();
        } catch (UnsupportedAudioFileException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Frames times 1000 divided by the sample rate truncated to int, e.g. 661500 frames at 44100
     * Hz gives 15000 ms; read errors return 0.
     */
    public static long countAudioMillisecond(File file) {
        AudioInputStream input = null;
        try {
            input = AudioSystem.getAudioInputStream(file);
            long samples = input.getFrameLength();
            AudioFormat format = input.getFormat();
            return (samples * 1000) / (int)format.getSampleRate();
        } catch (UnsupportedAudioFileException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0L;
    }
    
    /**
     * The target keeps encoding, sample size, channels, frame size and byte order, and sets both
     * sample rate and frame rate to newSampleRate; AudioSystem.getAudioInputStream throws
     * IllegalArgumentException when no installed converter supports the change.
     */
    public static void convertSampleRate(File input,File output,int newSampleRate) throws UnsupportedAudioFileException, IOException{
        AudioInputStream inputStream = AudioSystem.getAudioInputStream(input);
        AudioFormat inputFormat = inputStream.getFormat();
        AudioFormat outputFormat = new AudioFormat(
                inputFormat.getEncoding(),
                newSampleRate,
                inputFormat.getSampleSizeInBits(),
                inputFormat.getChannels(),
                inputFormat.getFrameSize(),
                newSampleRate,
                inputFormat.isBigEndian()
        );

       
        AudioInputStream outputStream = AudioSystem.getAudioInputStream(outputFormat, inputStream);
        AudioSystem.write(outputStream, AudioFileFormat.Type.WAVE, output);
    }
    


}

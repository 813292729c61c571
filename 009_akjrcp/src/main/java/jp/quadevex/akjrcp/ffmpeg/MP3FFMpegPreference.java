/*
 * Builds an audio-only ffmpeg command whose audio is either MP3 or a copied stream. toCommand
 * turns video off, probes the input with FFMpegFLVParser, and falls back to the avs input when the
 * main input reports no audio, zero channels or a zero sample rate. It then picks one of three
 * branches: a forced MP3 encode driven by the convert fields, a stream copy for mp3 input when
 * useCopy is set, or an MP3 re-encode based on the probed values. Each branch writes codec
 * settings into the inherited preference, which then builds the command, so the fields must be set
 * before toCommand is called.
 */
package jp.quadevex.akjrcp.ffmpeg;

import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;
import java.io.File;

import jp.quadevex.akjrcp.audio.MpegAudioFormatUtil;
import jp.quadevex.akjrcp.util.PathnameUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 音声コーデックとしてMP3を選択する時に利用
 */
public class MP3FFMpegPreference extends FFMpegPreference {

    /**
     * Shared logger; every case where toCommand gives up and returns null is logged through it as
     * a warning.
     */
    public static Log log = LogFactory.getLog(MP3FFMpegPreference.class);

    /** true:必ずmp3に変換 false(default):mp3以外の場合変換 */
    private boolean forceConvert = false;
    /** デフォルトビットレート 取得失敗時設定される */
    private int defaultBitrate = 128;
    /** 変換時のチャンネル定 -1は元のまま */
    private int convertChannel = 2;
    /** サンプリングレート -1で元のまま */
    private int convertFramerate = 44100;
    /** ビットレート -1で元のまま */
    private int convertBitrate = 128;
    /** true:mp3→mp3の場合コピー false:再エンコード */
    private boolean useCopy = true;

    /** ビットレートを参考にしないフォーマットをリストアップ */
    private String[] ignoreBitrateFormat = { "wav" };

    /**
     * 強制的にエンコードを変えるときに利用 -1で元のまま
     * 
     * @return the convertBitrate
     */
    public int getConvertBitrate() {
        return convertBitrate;
    }

    /**
     * 強制的にエンコードを変えるときに利用 -1で元のまま
     * 
     * @param convertBitrate
     *            the convertBitrate to set
     */
    public void setConvertBitrate(int convertBitrate) {
        this.convertBitrate = convertBitrate;
    }

    /**
     * 変換時のチャンネル設定 -1は元のまま
     * 
     * @return the convertChannel
     */
    public int getConvertChannel() {
        return convertChannel;
    }

    /**
     * 変換時のチャンネル設定 -1は元のまま
     * 
     * @param convertChannel
     *            the convertChannel to set
     */
    public void setConvertChannel(int convertChannel) {
        this.convertChannel = convertChannel;
    }

    /**
     * サンプリングレート -1で元のまま
     * 
     * @return the convertFramerate
     */
    public int getConvertFramerate() {
        return convertFramerate;
    }

    /**
     * サンプリングレート -1で元のまま
     * 
     * @param convertFramerate
     *            the convertFramerate to set
     */
    public void setConvertFramerate(int convertFramerate) {
        this.convertFramerate = convertFramerate;
    }

    /**
     * ビットレート取得失敗時に利用<br/>
     * 
     * @return the defaultBitrate
     */
    public int getDefaultBitrate() {
        return defaultBitrate;
    }

    /**
     * ビットレート取得失敗時に利用<br/>
     * 
     * @param defaultBitrate
     *            the defaultBitrate to set
     */
    public void setDefaultBitrate(int defaultBitrate) {
        this.defaultBitrate = defaultBitrate;
    }

    /**
     * mp3への強制変換
     * 
     * @return the forceConvert
     */
    public boolean isForceConvert() {
        return forceConvert;
    }

    /**
     * mp3への強制変換
     * 
     * @param forceConvert
     *            the forceConvert to set
     */
    public void setForceConvert(boolean forceConvert) {
        this.forceConvert = forceConvert;
    }

    /**
     * mp3音声をコピーで渡してしまう場合高速になります。<br/>
     * ビットストリームを分解したり一切しません。
     * 
     * @return the useCopy
     */
    public boolean isUseCopy() {
        return useCopy;
    }

    /**
     * mp3音声をコピーで渡してしまう場合高速になります。<br/>
     * ビットストリームを分解したり一切しません。
     * 
     * @param useCopy
     *            the useCopy to set
     */
    public void setUseCopy(boolean useCopy) {
        this.useCopy = useCopy;
    }

    /**
     * Returns false as soon as any ignored format equals the extension ignoring case, and true
     * otherwise, including when the list is empty.
     */
    private boolean isCanUseBitrate(String extension) {
        for (int i = 0; i < this.ignoreBitrateFormat.length; i++) {
            if (extension.toLowerCase().equals(ignoreBitrateFormat[i].toLowerCase()))
                return false;
        }
        return true;
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.quadevex.akjrcp.ffmpeg.FFMpegPreference#toCommand(java.lang.String, java.lang.String, java.lang.String)
     */
    public String[] toCommand(String input, String inputAvs, String output) {
        String inputPath = input;
        String inputAvsPath = inputAvs;
        // The main input's extension, not the avs extension, decides in the re-encode branch
        // whether the probed bitrate is used.
        String inputType = PathnameUtils.getExtension(inputPath);

        FFMpegFLVParser parser = new FFMpegFLVParser(this.getFfmpegPath());
        // Output is audio only, so video is disabled in the inherited settings before anything is
        // probed.
        setEnableVideo(false);

        FLVInfomation info = parser.parseFile(new File(inputPath));
        // With no audio in the main input, the avs input is probed instead; if there is no avs, or
        // it also has no audio, null is returned in place of a command.
        if (!info.isHaveAudio()) {
            if (inputAvs == null) {
                log.warn("no aduio stream");
                return null;
            } else {
                info = parser.parseFile(new File(inputAvsPath));
                if (!info.isHaveAudio()) {
                    log.warn("no aduio stream even in avs");
                    return null;
                }
            }
        }

        String inputCodec;
        int inputChannel;
        int inputFramerate;
        int bitrate;
        // チャンネルとサンプリングレートをチェック
        inputCodec = info.getAudioCodec();
        inputChannel = info.getAudioChannel();
        // Zero values here are only logged; the check further down decides whether to fall back to
        // the avs.
        if (inputChannel == 0) {
            log.info("input channel must not 0");
        }
        inputFramerate = info.getAudioRate();
        if (inputFramerate == 0) {
            log.info("input inputFramerate must not 0");
        }
        // Only channel and rate are re-read from the avs below, so this bitrate (or its default)
        // is kept in either case.
        bitrate = info.getAudioBitrate();
        // 取得できなかったらデフォルト値を設定
        if (bitrate == 0) {
            log.warn("input bitrate must not 0");
            bitrate = this.defaultBitrate;
        }
        // Both channel count and sample rate must be non-zero; either one at zero forces a
        // re-probe of the avs, and a zero there returns null.
        if (inputChannel == 0 || inputFramerate == 0) {
            if (inputAvs == null) {
                log.warn(inputChannel + "," + inputFramerate + " there are no avs and not supported codec");
                return null;
            } else {
                info = parser.parseFile(new File(inputAvsPath));
                inputChannel = info.getAudioChannel();
                if (inputChannel == 0) {
                    log.warn("inputAvs channel must not 0");
                    return null;
                }
                inputFramerate = info.getAudioRate();
                if (inputFramerate == 0) {
                    log.warn("inputAvs inputFramerate must not 0");
                    return null;
                }
            }
        }

        // 入力がmp3ならavsは使わない
        if (inputCodec.equals("mp3")) {
            // super.toCommand is then passed null for the avs path.
            inputAvsPath = null; // 捨てる
        }

        // 強制的にエンコード
        if (isForceConvert()) {
            // Forced branch: each convert field gives way to the probed input value when it is -1,
            // for example convertFramerate -1 with a 22050 input gives 22050.
            setAudioCodec("mp3");
            {
                int tmpFramerate;
                if (convertFramerate == -1)
                    tmpFramerate = inputFramerate;
                else
                    tmpFramerate = convertFramerate;
                setAudioRate(tmpFramerate);
            }
            {
                // The supported list is looked up by the input sample rate, and the target (the
                // probed bitrate, or convertBitrate unless that is -1) goes through
                // getSimilarValue against that list.
                int[] supportedBitrate = MpegAudioFormatUtil.getAvailableMP3Bitrate(inputFramerate);
                int tmpBitrate;
                if (convertBitrate == -1) {
                    tmpBitrate = MpegAudioFormatUtil.getSimilarValue(supportedBitrate, bitrate);
                } else {
                    tmpBitrate = MpegAudioFormatUtil.getSimilarValue(supportedBitrate, this.convertBitrate);
                }
                setAudioBitrate(tmpBitrate);
            }
            {
                int tmpChannel;
                if (convertChannel == -1)
                    tmpChannel = inputChannel;
                else
                    tmpChannel = convertChannel;
                setAudioChannel(tmpChannel);
            }
        }
        // mp3ならコピー
        else if (this.useCopy && inputCodec.equals("mp3")) {
            // No rate, bitrate or channel setter is called in this branch.
            setAudioCodec("copy");
        }
        // 入力の値を参考に再エンコード
        else {
            // The re-encode keeps the input's sample rate and channel count; only the bitrate is
            // mapped through the supported list.
            setAudioCodec("mp3");
            setAudioRate(inputFramerate);
            {
                int[] supportedBitrate = MpegAudioFormatUtil.getAvailableMP3Bitrate(inputFramerate);
                int tmpBitrate;
                // For x.wav the target is defaultBitrate (128 unless changed); for other
                // extensions it is the probed bitrate.
                if (isCanUseBitrate(inputType)) {
                    tmpBitrate = MpegAudioFormatUtil.getSimilarValue(supportedBitrate, bitrate);
                } else {
                    tmpBitrate = MpegAudioFormatUtil.getSimilarValue(supportedBitrate, defaultBitrate);
                }
                setAudioBitrate(tmpBitrate);
            }
            setAudioChannel(inputChannel);
        }
        // The superclass builds the final arguments from the settings written above, using the avs
        // path that may have been cleared.
        return super.toCommand(input, inputAvsPath, output);
    }

}

/*
 * Holds the constants used to build ffmpeg command lines: option names without a leading dash,
 * codec, format and tag names, frame sizes, rates, aspect ratios, levels, bitrates and file
 * extensions. Nothing here is computed. FFMpegPreSet passes the OPTION_ names as keys to setValue,
 * and the other constants are values for its setters. Several names hold the same string, so two
 * names can stand for one key.
 */
package com.galtazo.lib.standards.ffmpeg;

public class FFMpegOptions {

	public static final String MESSAGE_AT_LEAST_ONE_OUTPUT="At least one output file must be specified";

	public static final String MESSAGE_MUST_SUPPLY_AT_LEAST="Must supply at least one output file";


	public static final String CODEC_VIDEO_WMV1="wmv1";
	public static final String CODEC_VIDEO_WMV2="wmv2";
	public static final String CODEC_VIDEO_MSMPEG4="msmpeg4";
	public static final String CODEC_VIDEO_MSMPEG4V2="msmpeg4v2";
	public static final String CODEC_VIDEO_MSMPEG4V1="msmpeg4v1";

	/**
	 * As a codec value, "copy" tells ffmpeg to pass the stream through without re-encoding, and it
	 * works for both the audio and the video codec options.
	 */
	public static final String CODEC_COPY="copy";


	/**
	 * Upper-case marker that matches none of the lowercase codec or format names defined here.
	 */
	public static final String NONE = "NONE";

	public static final String CODEC_VIDEO_HUFFYUV="huffyuv";

	public static final String CODEC_VIDEO_MJPEG="mjpeg";
	public static final String CODEC_VIDEO_XVID="xvid";
	public static final String CODEC_VIDEO_H264="h264";

	public static final String CODEC_VIDEO_MPEG1="mpeg1video";
	public static final String CODEC_VIDEO_MPEG2="mpeg2video";
	public static final String CODEC_VIDEO_MPEG4="mpeg4";
	public static final String CODEC_VIDEO_H263="h263";
	public static final String CODEC_VIDEO_VP6F="vp6f";



	public static final String CODEC_AUDIO_AAC="aac";
	public static final String CODEC_AUDIO_MP3="mp3";

	public static final String CODEC_AUDIO_WMA1="wmav1";
	public static final String CODEC_AUDIO_WMA2="wmav2";
	public static final String CODEC_AUDIO_MP2="mp2";
	public static final String CODEC_AUDIO_AC3="ac3";
	/**
	 * Same string as CODEC_AUDIO_PCM_S16LE: the WAV name selects signed 16-bit little-endian PCM,
	 * so the two are interchangeable.
	 */
	public static final String CODEC_AUDIO_WAV="pcm_s16le";

	public static final String CODEC_AUDIO_PCM_S16LE="pcm_s16le";

	//Hz
	public static final int AUDIO_RATE_8000=8000;
	public static final int AUDIO_RATE_11025=11025;
	public static final int AUDIO_RATE_12000=12000;
	public static final int AUDIO_RATE_16000=16000;
	public static final int AUDIO_RATE_22050=22050;
	public static final int AUDIO_RATE_24000=24000;
	public static final int AUDIO_RATE_32000=32000;
	public static final int AUDIO_RATE_44100=44100;
	public static final int AUDIO_RATE_48000=48000;

	/**
	 * Frame rates are doubles because NTSC-style rates such as 29.97 and 14.985 are fractional;
	 * VIDEO_RATE_1 gives one frame per second.
	 */
	public static final double VIDEO_RATE_14_985=14.985;
	public static final double VIDEO_RATE_15=15;
	public static final double VIDEO_RATE_30=30;
	public static final double VIDEO_RATE_29_97=29.97;
	public static final double VIDEO_RATE_25=25;

	public static final double VIDEO_RATE_1=1;



	/**
	 * Channel counts for the ac option; setAudioChannel turns 2 into the string "2".
	 */
	public static final int AUDIO_CHANNEL_STEREO=2;
	public static final int AUDIO_CHANNEL_MONORAL=1;




	/**
	 * Sizes use the WIDTHxHEIGHT text that FFMpegPreSet.setVideoSize also builds, so
	 * setVideoSize(320,240) stores the same "320x240" as SIZE_320x240.
	 */
	public static final String SIZE_160x120="160x120";
	public static final String SIZE_320x240="320x240";
	public static final String SIZE_640x480="640x480";


	public static final String SIZE_720x480="720x480";

	public static final String SIZE_704x480="704x480";
	public static final String SIZE_752x480="752x480";


	public static final String SIZE_352x240="352x240";

	public static final String SIZE_512x384="512x384";


	/**
	 * Level numbers for the level option; setLevel(21) stores "21".
	 */
	public static final int LEVEL_21=21;
	public static final int LEVEL_30=30;




	/**
	 * Four-character codes for the vtag option, which sets the tag written into the container for
	 * the video stream.
	 */
	public static final String TAG_XVID="XVID";

	public static final String TAG_VP62VIDEO="VP62";

	public static final String TAG_MP4VIDEO="mp4v";







	/**
	 * Aspect ratios use a colon, while the sizes above use an x.
	 */
	public static final String ASPECT_1x1="1:1";
	public static final String ASPECT_4x3="4:3";
	public static final String ASPECT_16x9="16:9";

	/**
	 * Value for the target option, which sets several output options at once from one preset name.
	 */
	public static final String TARGET_NTSC_DVD="ntsc-dvd";

	/**
	 * Values for the f option that name the output container; FORMAT_MP4 and EXTENSION_MP4 are
	 * equal strings, but they fill different keys.
	 */
	public static final String FORMAT_PSP="psp";
	public static final String FORMAT_MP4="mp4";
	public static final String FORMAT_DVD="dvd";
	public static final String FORMAT_3GP="3gp";
	public static final String FORMAT_3G2="3g2";

	public static final String FORMAT_MOV="mov";
	/**
	 * As a format, s16le means raw headerless PCM samples rather than a container.
	 */
	public static final String FORMAT_S16LE="s16le";



	/**
	 * Extensions carry no leading dot.
	 */
	public static final String EXTENSION_MP4="mp4";
	public static final String EXTENSION_WAV="wav";

	public static final String EXTENSION_JPEG="jpg";
	public static final String EXTENSION_PNG="png";


	public static final String EXTENSION_WMV="wmv";
	public static final String EXTENSION_AVI="avi";

	public static final String EXTENSION_MPEG="mpg";

	public static final String EXTENSION_MP3="mp3";

	/**
	 * Names of external encoder libraries, as opposed to the built-in codec names above.
	 */
	public static final String CODEC_AUDIO_LIB_MP3LAME="libmp3lame";
	public static final String CODEC_AUDIO_LIB_FAAC="libfaac";

	public static final String CODEC_VIDEO_LIB_XVID="libxvid";
	public static final String CODEC_VIDEO_LIB_X264="libx264";



	/**
	 * Words for the flags option; FFMpegPreSet.setFlags joins an array of them with plus signs,
	 * for example "bitexact+trell".
	 */
	public static final String FLAGS_BITEXACT="bitexact";
	public static final String FLAGS_TRELL="trell";






	/**
	 * Same string as SIZE_160x120.
	 */
	public static final String IMAGE_SIZE_160x120="160x120";





	/**
	 * Bitrates in kbit/s: FFMpegPreSet appends "k", so 768 becomes "768k".
	 */
	public static final int BITRATE_768=768;
	public static final int BITRATE_384=384;
	public static final int BITRATE_MAX_LEVEL21_4000=4000;
	public static final int BITRATE_MAX_LEVEL30_10000=10000;

	public static final String SIZE_352x480="352x480";

	//PSP size
	public static final String SIZE_480x272="480x272";

	public static final String SIZE_368x208="368x208";
	public static final String SIZE_192x112="192x112";
	public static final String SIZE_368x272="368x272";
	public static final String SIZE_160x112="160x112";


	/**
	 * Option names leave out the leading dash.
	 */
	public static final String OPTION_INPUT="i";
	public static final String OPTION_OVERWRITE="y";

	public static final String OPTION_AUDIO_CODEC="acodec";

	public static final String OPTION_AUDIO_RATE="ar";

	public static final String OPTION_AUDIO_BITRATE="ab";

	public static final String OPTION_AUDIO_CHANNEL="ac";

	/**
	 * an and vn take no value, and FFMpegPreSetIO lists them among its single params.
	 */
	public static final String OPTION_DISABLE_AUDIO="an";


	public static final String OPTION_DISABLE_VIDEO="vn";



	public static final String OPTION_VIDEO_CODEC="vcodec";
	public static final String OPTION_VIDEO_RATE="r";

	/**
	 * b takes a bitrate such as "768k" from setVideoBitrate.
	 */
	public static final String OPTION_VIDEO_BITRATE="b";

	public static final String OPTION_VIDEO_MIN_BITRATE="minrate";
	public static final String OPTION_VIDEO_MAX_BITRATE="maxrate";
	public static final String OPTION_VIDEO_BUFFER_SIZE="bufsize";


	public static final String OPTION_VIDEO_SIZE="s";
	public static final String OPTION_VIDEO_ASPECT="aspect";


	public static final String OPTION_FORMAT="f";
	public static final String OPTION_TARGET="target";

	public static final String OPTION_QMAX="qmax";
	public static final String OPTION_QMIN="qmin";

	public static final String OPTION_MBD="mbd";

	public static final String OPTION_FLAGS="flags";

	public static final String OPTION_CODER="coder";
	public static final String OPTION_LEVEL="level";


	public static final String OPTION_BT="bt";
	/**
	 * OPTION_MAXRATE and OPTION_BUFSIZE repeat OPTION_VIDEO_MAX_BITRATE and
	 * OPTION_VIDEO_BUFFER_SIZE, and OPTION_SIZE repeats OPTION_VIDEO_SIZE, so each pair writes one
	 * key.
	 */
	public static final String OPTION_MAXRATE="maxrate";
	public static final String OPTION_BUFSIZE="bufsize";

	public static final String OPTION_SIZE="s";
	public static final String OPTION_LOOP="loop";
	public static final String OPTION_LOOP_INPUT="loop_input";
	public static final String OPTION_SHORTEST="shortest";

	public static final String OPTION_THREADS="threads";
	public static final String OPTION_DEINTERLACE="deinterlace";
	public static final String OPTION_MAP="map";

	public static final String OPTION_VIDEO_SAME_QUALITY="sameq";

	public static final String OPTION_VTAG="vtag";

	/**
	 * Coder values are strings because setCoder stores its argument unchanged.
	 */
	public static final String CODER_0="0";
	public static final String CODER_1="1";


	public static final String OPTION_RC_EQ="rc_eq";
	/**
	 * Value for rc_eq: it is an expression rather than a number and is stored as written.
	 */
	public static final String RC_EQ_X264="blurCplx^(1-qComp)";



}

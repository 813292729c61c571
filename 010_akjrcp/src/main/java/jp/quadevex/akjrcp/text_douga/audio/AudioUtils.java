/*
 * Static helpers that turn media files into raw 16-bit PCM byte streams. copyAudio drains an
 * AudioInput pipe into a caller's stream. loopAudio stores one copied span in a temporary file and
 * replays it, with optional silence between passes and a byte cap. writeZero emits silence, and
 * s16leToWav wraps raw PCM in a WAVE header. createAudioFFMpegExecuter only assembles an executer
 * preference with a rate, a channel count and a wav extension.
 */
package jp.quadevex.akjrcp.text_douga.audio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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

import com.galtazo.lib.standards.ffmpeg.executer.classic.FFMpegPreference;
import jp.quadevex.akjrcp.ffmpeg.InputStreamFFMpegExecuter;
import jp.quadevex.akjrcp.text_douga.DougaSystem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AudioUtils {

	public static final int NOT_SPECIFIED = -1;
	public static Log log = LogFactory.getLog(AudioUtils.class);

	public static InputStreamFFMpegExecuter createAudioFFMpegExecuter(String
			ffmpegPath, String inputFile, int rate, int channel) {
		InputStreamFFMpegExecuter executer = new InputStreamFFMpegExecuter();
		FFMpegPreference preference = new FFMpegPreference();
		preference.setFfmpegPath(ffmpegPath);
		preference.setAudioRate(rate);
		preference.setAudioChannel(channel);
		preference.setExtension("wav");
		executer.setFfmpegPreference(preference);
		return executer;
	}

	/**
	 * 時間指定してコピー、stop指定は無視
	 */
	public static long copyAudio(String ffmpegPath, String input,
 double start,
			double duration, OutputStream output) throws IOException {

		AudioInput audioInput = new AudioInput(ffmpegPath, input, start,
				duration);
		InputStream inputStream = audioInput.getInputStream();
		audioInput.startInput();
		int r;
		long writed = 0;
		byte[] bytes = new byte[1024];
		// Reads until the pipe closes, checking DougaSystem.cancelling once per chunk. On cancel,
		// any data left in the pipe is abandoned.
		while ( (r = inputStream.read(bytes)) != -1) {
			if (DougaSystem.cancelling) {
				log.info("dougasystem cancelled");
				break;
			}
			output.write(bytes, 0, r);
			writed += r;
		}
		inputStream.close();
		return writed;
	}

	public static long loopAudio(String ffmpegPath, String input,double start,
			double duration, int looptime, double padtime,
			boolean cutInLoop, long maxbyte, OutputStream output) throws
			IOException {
		// A looptime of -1 never equals index, so passes repeat until maxbyte stops them.
		if (looptime == 0) {
			return 0;
		}
		log.info("cutInLoop:" + cutInLoop);
		// The span is extracted once into a temporary file so that every pass replays the same
		// bytes without running the reader again.
		File tmp = File.createTempFile("loop", ".pcm");
		tmp.deleteOnExit();
		BufferedOutputStream bout = new BufferedOutputStream(new
				FileOutputStream(tmp));
		copyAudio(ffmpegPath, input,start, duration, bout);
		bout.close();
		int index = 0;

		long writed = 0;
		boolean loop = true;
		while (loop) {
			BufferedInputStream binput = new BufferedInputStream(new
					FileInputStream(tmp));
			byte[] bts = new byte[1024];
			int w;
			while ( (w = binput.read(bts)) != -1) {
				if (DougaSystem.cancelling) {
					log.info("dougasystem cancelled");
					return writed;
				}
				if (maxbyte > 0) {
					// 書き込んだ量が最大サイズより小さい
					if ( (writed + w) < maxbyte) {
						output.write(bts, 0, w);
						writed += w;
					} else {
						// Once maxbyte is reached, cutInLoop trims the chunk and returns; for
						// example, 9500 bytes written with a cap of 10000 and 1024 bytes read
						// gives 500 more. Without cutInLoop, whole chunks continue to the end of
						// the current pass and no further pass starts.
						int r = (int) Math.max(0, maxbyte - writed);
						// ループ中に切断
						if (cutInLoop) {
							output.write(bts, 0, r);
							writed += r;
							binput.close();
							return writed;
						} else {
							// 一つのデータを書き終わるまで書き込む
							output.write(bts, 0, w);
							writed += w;
						}
						loop = false;
					}
				} else {
					// stopがない場合はすべて書き込む
					output.write(bts, 0, w);
					writed += w;
				}
			}
			binput.close();
			index++;
			if (index == looptime) {
				loop = false;
			}
			//この周が最後でない
			if (loop && padtime > 0) {
				//		ここでパディング
				writed += writeZero(output, padtime, 48000, 2);
			}

		}

		return writed;

	}

	public static long writeZero(OutputStream output, double time,
			int rate,
			int channel) throws
			IOException {
		long writed;

//		時間
		long mustread = (int) (rate * time) * channel * 2;
		writed = 0;

		byte[] bts = new byte[1024];
		//		書き込む
		while (writed < mustread) {
			int w;
			if ( (writed + bts.length) < mustread) {
				w = bts.length;
			} else {
				w = (int) (mustread - writed);
			}
			output.write(bts, 0, w);
			writed += w;
		}
		log.info("zero:" + writed);
		return writed;
	}

	public static void s16leToWav(File input, File output) throws IOException {
		// The input is taken as headerless 48000 Hz stereo signed 16-bit little-endian data at 4
		// bytes per frame, and AudioSystem.write prepends the WAVE header.
		long frames = input.length() / 4;
		AudioFormat format = new AudioFormat(48000, 16, 2, true, false);
		log.info("frames:" + frames);
		AudioInputStream ainput = new AudioInputStream(new BufferedInputStream(new
				FileInputStream(input)), format, frames);
		OutputStream fout = new BufferedOutputStream(new FileOutputStream(output));
		long writtenBytes = AudioSystem.write(ainput, AudioFileFormat.Type.WAVE, fout);
		log.info("writed:" + writtenBytes);
		fout.close();
	}
}

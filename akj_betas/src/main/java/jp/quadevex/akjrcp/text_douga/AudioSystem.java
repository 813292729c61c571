/*
 * Joins its AudioData sources into one PCM stream. Each source gets the bytes left under the
 * maxTime cap, and writing stops at the cap or once DougaSystem.cancelling is set. The byte count
 * uses the rate and channels of the shared DougaPreference.
 */
package jp.quadevex.akjrcp.text_douga;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes its AudioDatas back to back as one s16le PCM stream, cut at maxTime (0 = no limit).
 */
public class AudioSystem {
	public static Log log = LogFactory.getLog(AudioSystem.class);
	private List<AudioData> audioDatas = new ArrayList<AudioData>();
	private DougaPreference dougaPreference = new DougaPreference();
	private double maxTime;

	public long writeDatas(OutputStream output) throws IOException {
		// Bytes = samples per channel × channels × 2 bytes per s16le sample. For example, maxTime
		// 10 at 48000 Hz stereo gives 480000 × 2 × 2 = 1920000. maxTime 0 gives 0, meaning no cap.
		long maxbytes = (long) (maxTime * dougaPreference.getAudioRate()) * dougaPreference.getAudioChannel() * 2;
		long writed = 0;
		for (AudioData data : audioDatas) {
			// rest stays 0 when there is no cap, which writeData takes as no limit.
			long rest = 0;
			if (maxbytes > 0) {
				rest = maxbytes - writed;
				if (rest <= 0) {
					break;
				}
			}
			writed += data.writeData(dougaPreference, output, rest);
			if (DougaSystem.cancelling) {
				break;
			}
		}
		log.info("audio writed:" + writed);
		return writed;
	}

	public void addAudioData(AudioData audioData) {
		audioDatas.add(audioData);
	}
	public AudioData[] getAudioDatas() {
		return audioDatas.toArray(new AudioData[audioDatas.size()]);
	}
	public DougaPreference getDougaPreference() {
		return dougaPreference;
	}
	public void setDougaPreference(DougaPreference dougaPreference) {
		this.dougaPreference = dougaPreference;
	}
	public double getMaxTime() {
		return maxTime;
	}
	public void setMaxTime(double maxTime) {
		this.maxTime = maxTime;
	}
}

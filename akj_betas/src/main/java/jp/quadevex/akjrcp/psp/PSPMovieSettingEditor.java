package jp.quadevex.akjrcp.psp;

/**
 * Writes PSP movie settings as the preference value "pspsetting.movie_settings": one setting a
 * line, "codec,size,videoBitrate,videoRate,audioBitrate,channel,audioRate,highQuality,comment".
 * PSPMovieSettingTableViewer reads it back.
 */
public class PSPMovieSettingEditor {

	public static String toStoreString(PSPMovieSetting[] settings) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < settings.length; i++) {
			PSPMovieSetting s = settings[i];
			// A newline in the comment becomes a space, because each line holds exactly one
			// setting. videoSize must not hold a comma, or the fields after it shift. Example
			// line: 1,480x272,768,29.97,128,2,48000,true,note.
			buffer.append(s.getVideoCodec() + "," + s.getVideoSize() + "," + s.getVideoBitrate() + "," + s.getVideoRate() + ","
					+ s.getAudioBitrate() + "," + s.getAudioChannel() + "," + s.getAudioRate() + "," + s.isHighQuality() + ","
					+ s.getComment().replace('\n', ' ') + "\n");
		}
		return buffer.toString();
	}

	/** the line back to a setting (the comment is last and may hold commas) */
	public static PSPMovieSetting toPSPMovieSetting(String line) {
		// The limit of 9 keeps commas inside the comment, and a trailing empty comment still gives
		// v[8] = "". A line with fewer than 8 fields throws ArrayIndexOutOfBoundsException.
		String[] v = line.split(",", 9);
		PSPMovieSetting setting = new PSPMovieSetting();
		setting.setVideoCodec(Integer.parseInt(v[0]));
		setting.setVideoSize(v[1]);
		setting.setVideoBitrate(Integer.parseInt(v[2]));
		setting.setVideoRate(Double.parseDouble(v[3]));
		setting.setAudioBitrate(Integer.parseInt(v[4]));
		setting.setAudioChannel(Integer.parseInt(v[5]));
		setting.setAudioRate(Integer.parseInt(v[6]));
		// Any text other than "true", ignoring case, gives false.
		setting.setHighQuality(Boolean.parseBoolean(v[7]));
		setting.setComment(v.length > 8 ? v[8] : "");
		return setting;
	}
}

package jp.quadevex.akjrcp.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * YouTube URL helpers.
 */
public class YoutubeUtils {
	public static Log log = LogFactory.getLog(YoutubeUtils.class);

	/**
	 * Accepts http or https, youtube.com with at most one lower-case subdomain, and either
	 * watch?...v=ID or /v/ID.
	 */
	private static final Pattern VIDEO_URL = Pattern
			.compile("^https?://([a-z]+\\.)?youtube\\.com/(watch\\?(.*&)?v=|v/)[\\w-]+.*$");
	/**
	 * Takes the first v= or /v/ id found in the URL.
	 */
	private static final Pattern ID = Pattern.compile("(?:[?&]v=|/v/)([\\w-]+)");
	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static boolean isYoutubeVideoURL(String url) {
		// Surrounding white space is ignored, and null gives false.
		return url != null && VIDEO_URL.matcher(url.trim()).matches();
	}

	/**
	 * @return the video id (v=) or null
	 */
	public static String getId(URL url) {
		Matcher m = ID.matcher(url.toString());
		return m.find() ? m.group(1) : null;
	}

	/**
	 * jp.youtube.com or youtube.com to www.youtube.com
	 */
	public static String toWWWUrl(String url) {
		return url.replaceFirst("^(https?://)([a-z]+\\.)?youtube\\.com", "$1www.youtube.com");
	}

	/**
	 * the page title, or the video id when the page can't be read
	 */
	public static String getTitle(URL url) {
		try (InputStream in = new URL(toWWWUrl(url.toString())).openStream()) {
			// The page is decoded as UTF-8.
			Matcher m = TITLE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			if (m.find()) {
				return m.group(1).replaceFirst("^YouTube - ", "").trim();
			}
		} catch (IOException e) {
			log.warn("title:" + url + "," + e.getMessage());
		}
		// Also reached when the page has no title. The result is null when the URL has no id.
		return getId(url);
	}

	/**
	 * replaces the characters a file name can't have
	 */
	public static String fixFileName(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
	}

	public static String toFLVFileName(URL url) {
		return getId(url) + ".flv";
	}
}

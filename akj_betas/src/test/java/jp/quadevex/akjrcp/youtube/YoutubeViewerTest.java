/*
 * Checks YoutubeViewer.toSiteURL against the akjrcp.youtube_site property. With the property
 * unset, a URL comes back unchanged. With it set, YouTube results, home and watch URLs map to
 * results.html, index.html and watch.html in that folder with their query kept, and other hosts
 * stay unchanged.
 */
package jp.quadevex.akjrcp.youtube;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * URLs of the site mapped to the stand-in pages.
 */
public class YoutubeViewerTest {
	@Test
	public void siteURLs() {
		String url = "http://www.youtube.com/results?search_query=a+b&search_sort=rating_sort";
		System.clearProperty("akjrcp.youtube_site");
		assertEquals(url, YoutubeViewer.toSiteURL(url));
		System.setProperty("akjrcp.youtube_site", "/tmp/site");
		try {
			String base = new File("/tmp/site", "x").toURI().toString().replace("x", "");
			assertEquals(base + "results.html?search_query=a+b&search_sort=rating_sort", YoutubeViewer.toSiteURL(url));
			assertEquals(base + "index.html", YoutubeViewer.toSiteURL("http://jp.youtube.com"));
			assertEquals(base + "watch.html?v=abc", YoutubeViewer.toSiteURL("http://youtube.com/watch?v=abc"));
			assertEquals("http://example.com/a", YoutubeViewer.toSiteURL("http://example.com/a"));
		} finally {
			// Cleared in finally so that a failed assertion does not leave the property set for
			// later tests.
			System.clearProperty("akjrcp.youtube_site");
		}
	}
}

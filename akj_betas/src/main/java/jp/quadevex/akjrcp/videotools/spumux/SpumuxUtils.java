package jp.quadevex.akjrcp.videotools.spumux;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * spumux XML and command line.
 */
public class SpumuxUtils {
	public static Log log = LogFactory.getLog(SpumuxUtils.class);

	/**
	 * true when every char is ASCII (spumux can't open other paths)
	 */
	public static boolean isAsciiFileName(String path) {
		for (int i = 0; i < path.length(); i++) {
			// Any char at or above 0x80 fails, so a single accented letter rejects the whole path.
			if (path.charAt(i) >= 0x80) {
				return false;
			}
		}
		return true;
	}

	/**
	 * &lt;subpictures&gt;&lt;stream&gt;&lt;textsub .../&gt;&lt;/stream&gt;&lt;/subpictures&gt;
	 */
	public static Document toDocument(TextSub textSub) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("subpictures");
			doc.appendChild(root);
			Element stream = doc.createElement("stream");
			root.appendChild(stream);
			Element sub = doc.createElement("textsub");
			sub.setAttribute("filename", textSub.getFilename());
			// The font attribute is left out when no font is set.
			if (textSub.getFont() != null) {
				sub.setAttribute("font", textSub.getFont());
			}
			sub.setAttribute("characterset", textSub.getCharacterset());
			// fontsize is a double, so the default is written as "28.0".
			sub.setAttribute("fontsize", "" + textSub.getFontsize());
			sub.setAttribute("horizontal-alignment", "center");
			sub.setAttribute("vertical-alignment", textSub.getAlignment());
			stream.appendChild(sub);
			return doc;
		} catch (Exception e) {
			log.warn(e);
			return null;
		}
	}

	public static void writeXML(Document document, String path) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(document), new StreamResult(new File(path)));
		} catch (Exception e) {
			log.warn(e);
		}
	}

	/**
	 * spumux reads the movie from stdin and writes to stdout, so it runs through sh.
	 * Its video format defaults to NTSC unless VIDEO_FORMAT is set.
	 */
	public static String[] toSpumuxCommand(String spumux, String input, String output, int stream,
			String xml) {
		// The paths are passed as positional arguments ($0 spumux, $1 xml, $2 input, $3 output)
		// rather than pasted into the script, so spaces or quotes in them need no escaping. exec
		// replaces the shell with spumux, and the stream number is the only value placed into the
		// script text.
		return new String[] { "sh", "-c",
				"VIDEO_FORMAT=${VIDEO_FORMAT:-NTSC} exec \"$0\" -s " + stream + " \"$1\" < \"$2\" > \"$3\"",
				spumux, xml, input, output };
	}
}

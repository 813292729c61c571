/*
 * Checks the DVDStyler project XML written for two titles, where the first title's end action
 * jumps to the next and the last calls the VMGM menu. The written file is parsed back to verify
 * the root tag, the vob files, the chapters and the pre and post commands.
 */
package jp.quadevex.akjrcp.akj_betas.wizards;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.quadevex.akjrcp.dvdstyler.DVDStylerData;
import jp.quadevex.akjrcp.dvdstyler.DVDStylerTitle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The project XML performFinish writes for two .mpg files.
 */
public class DVDStylerExportWizardTest {
	@TempDir
	File dir;

	@Test
	void writesTitlesChainedByJumps() throws Exception {
		DVDStylerData dvd = new DVDStylerData();
		String[] files = { "/v/a.mpg", "/v/b.mpg" };
		// as performFinish: jump to the next title, the last goes back to the menu
		dvd.addTitle(new DVDStylerTitle(files[0], DVDStylerData.createJumpMenu(2)));
		dvd.addTitle(new DVDStylerTitle(files[1], DVDStylerData.createVmgmMenu(1)));
		File xml = new File(dir, "dvd.xml");
		// Display.getDefault creates the display on its first call, so one exists before the
		// wizard is constructed.
		org.eclipse.swt.widgets.Display.getDefault();
		new DVDStylerExportWizard().writeXML(dvd.toDocument(), xml.getAbsolutePath());

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		Element root = doc.getDocumentElement();
		assertEquals("dvdstyler", root.getTagName());
		assertEquals("jump title 1;", doc.getElementsByTagName("pre").item(0).getTextContent());
		NodeList vobs = ((Element) doc.getElementsByTagName("titles").item(0)).getElementsByTagName("vob");
		assertEquals(2, vobs.getLength());
		assertEquals("/v/b.mpg", ((Element) vobs.item(1)).getAttribute("file"));
		// The first vob carries chapter marks every 15 minutes up to one hour, although no
		// chapters were set on either title.
		assertEquals("15:00,30:00,45:00,1:00:00", ((Element) vobs.item(0)).getAttribute("chapters"));
		NodeList posts = doc.getElementsByTagName("post");
		// Post commands follow title order: title 1 jumps to title 2, as createJumpMenu(2) asks,
		// and title 2 calls VMGM menu 1.
		assertEquals("jump title 2;", posts.item(0).getTextContent());
		assertEquals("call vmgm menu 1;", posts.item(1).getTextContent());
	}
}

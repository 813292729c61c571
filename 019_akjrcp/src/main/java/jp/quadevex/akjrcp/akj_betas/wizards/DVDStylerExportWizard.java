/*
 * Wizard that exports a list of video files as a DVDStyler XML project. addPages shows the file
 * list page first, then the output page. performFinish builds a DVDStylerData from both pages,
 * writes it with writeXML to the chosen path and optionally starts DVDStyler on that file through
 * launchDVDStyler. Write and launch errors are only logged, so finishing always returns true and
 * closes the wizard.
 */
package jp.quadevex.akjrcp.akj_betas.wizards;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.dvdstyler.DVDStylerData;
import jp.quadevex.akjrcp.dvdstyler.DVDStylerTitle;
import jp.quadevex.akjrcp.flvtools.basic.SimpleView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Document;

public class DVDStylerExportWizard extends Wizard {
	public static Log log = LogFactory.getLog(DVDStylerExportWizard.class);

	private FileListWizardPage page1;
	private ChooseOutputWizardPage page2;

	public DVDStylerExportWizard() {
		setWindowTitle(Messages.getString("dvdstyler.export_wizard_title"));
		setNeedsProgressMonitor(false);

	}

	public void addPages() {
		SimpleView.log.info("addpage");
		page1 = new FileListWizardPage("file list");
		page2 = new ChooseOutputWizardPage("output file");

		addPage(page1);
		addPage(page2);
	}

	@Override
	public boolean performFinish() {
		// This is where to finish and quit the wizard
		DVDStylerData dvd = new DVDStylerData();

		// Only version 1 calls setFormat; version 2 leaves the data's format as it was
		// constructed.
		if (page2.getVersion() == 1) {
			dvd.setFormat(1);
		}
		File[] files = page1.getFileList();

		for (int i = 0; i < files.length; i++) {
			// Each title jumps to title number i + 2, e.g. the first file (i = 0) gets
			// createJumpTitle(2) and the second gets createJumpTitle(3).
			String command = DVDStylerData.createJumpTitle(i + 1 + 1);
			// The last file replaces that jump: with loop play on it jumps to VMGM menu 1,
			// otherwise it gets an empty command; with a single file, this is the only branch
			// taken.
			if (i == files.length - 1) {
				if(page2.isLoop()) {
					command = DVDStylerData.createJumpVmgmMenu(1);
				} else {
					command = "";
				}
			}
			DVDStylerTitle title = new DVDStylerTitle(files[i]
					.getAbsolutePath(), command);
			dvd.addTitle(title);
		}

		Document doc = dvd.toDocument();
		String path = page2.getSavePath();
		writeXML(doc, path);
		
		if(page2.isLaunch()) {
			launchDVDStyler(path);
		}
		return true;
	}

	private void launchDVDStyler(String path) {
		Runtime runtime = Runtime.getRuntime();

		IPreferenceStore store = Akj_betasPlugin.getDefault()
				.getPreferenceStore();
		// The executable path comes from the "dvdstyler.path" preference, which the default
		// initializer does not set, so it stays empty until the user sets it.
		String dvdstylerpath = store.getString("dvdstyler.path");

		if (dvdstylerpath.length() > 0) {
			File exe = new File(dvdstylerpath);
			if (exe.exists()) {

				// Passing the program and the XML file as separate array elements keeps a path
				// containing spaces as a single argument.
				String[] args = new String[] { dvdstylerpath, path };

				try {
					// exec starts DVDStyler without waiting for it to exit.
					runtime.exec(args);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				log.warn("dvd styler not found:" + dvdstylerpath);
			}
		} else {
			log.warn("dvd styler path is empty");
		}
	}

	/**
	 * 指定したファイルにDOMの内容を書き込む。
	 * 
	 * @param document
	 *            Document オブジェクト
	 * @param path
	 *            ファイル名
	 */
	public void writeXML(Document document, String path) {
		// XMLファイルの出力

		log.info(path);
		log.info(document);
		// Serealizerクラスを利用すれば読みやすい形でXMLを出力できる

		XMLSerializer serial = new XMLSerializer();

		Writer writer = null;

		try {
			OutputFormat format = new OutputFormat();
			// This declared encoding must match the UTF-8 writer created below, so that the XML
			// declaration agrees with the bytes written.
			format.setEncoding("UTF-8");
			// CRLF line endings together with indentation produce a readable, line-per-element
			// file.
			format.setLineSeparator("\r\n");
			format.setIndenting(true);

			serial.setOutputFormat(format);

			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(new File(path)), "UTF-8"));
			serial.setOutputCharStream(writer);
		} catch (IOException e) {
			log.info(e.getMessage());
			e.printStackTrace();
		}

		try {
			serial.serialize(document);
			writer.close();
		} catch (IOException e) {
			log.info(e.getMessage());
			e.printStackTrace();
		}
	}

}

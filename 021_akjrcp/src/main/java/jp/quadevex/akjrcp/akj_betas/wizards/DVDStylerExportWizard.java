/*
 * Wizard that turns a user-ordered list of MPEG files into an XML project for DVD Styler and can
 * open it in that program. addPages registers the file-list page and then the output page.
 * performFinish reads the files from the first page and builds one title per file in list order.
 * It then serializes the resulting DOM with writeXML to the path from the second page and, if the
 * checkbox is set, starts the program configured in the plugin preferences with that path.
 */
package jp.quadevex.akjrcp.akj_betas.wizards;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.dvdstyler.DVDStylerData;
import jp.quadevex.akjrcp.dvdstyler.DVDStylerTitle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Document;

/**
 * <p>
 * DVDStylerデータ出力用ウィザードです。
 * ファイルの追加・削除・並べ替えを行い、その結果をDVD Styler用のxmlドキュメントとして出力します。
 * 出力したDVD StylerのファイルがMPEG1専用であるため、ファイルフィルタはMPEGを出力します。
 * </p>
 *
 */
public class DVDStylerExportWizard extends Wizard {
    public static Log log = LogFactory.getLog(DVDStylerExportWizard.class);

	/**
	 * Both pages are created in addPages, so performFinish relies on that having run first.
	 */
	private FileListWizardPage page1;

	private ChooseOutputWizardPage page2;


	public DVDStylerExportWizard() {
		setWindowTitle(Messages.getString("dvdstyler.export_wizard_title")); //$NON-NLS-1$
		setNeedsProgressMonitor(false);
	}

	public void addPages() {
        log.info("addpage");
		page1 = new FileListWizardPage("file list");
        page2 = new ChooseOutputWizardPage("output file");
        addPage(page1);
        addPage(page2);
	}



	/*
	 * （非 Javadoc）
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {

        // create dvd
        DVDStylerData dvd = new DVDStylerData();
        File[] files = page1.getFileList();
        // An empty list skips the loop and still writes a document without titles.
        for(int i=0;i<files.length;i++){
            // 中央メニューからjumpmenuに飛ぶ
            String command = DVDStylerData.createJumpMenu(i+1+1);

            // 最後だけ中央メニューに戻って終わり
            if(i==files.length-1){
                // The last file's command is replaced, so with three files the third gets
                // createVmgmMenu(1) instead of createJumpMenu(4).
                command = DVDStylerData.createVmgmMenu(1);
            }

            DVDStylerTitle title =
                new DVDStylerTitle(files[i].getAbsolutePath(),command);
            dvd.addTitle(title);
        }

        Document doc = dvd.toDocument();

        // save.
		String path = page2.getSavePath();
        writeXML(doc,path);

        // Runs only after writeXML returns; write errors are logged inside it, so the launch still
        // happens even if the file was not written.
        if(page2.isLaunch())
        {
            launchDVDStyler(path);
        }
        // Always true, so the wizard closes whatever happened during writing or launching.
        return true;
	}


	/**
	 * DVD Stylerを立ち上げて、ダイアログで指定した
	 * xmlファイルを開きます。
	 *
	 * @param xmlFile 開くxml
	 *
	 */
	private void launchDVDStyler(String xmlFile)
	{
		Runtime runtime = Runtime.getRuntime();
		String dvdstylerpath
		= Akj_betasPlugin.getDefault()
			.getPreferenceStore().getString("dvdstyler.path");

		// An unset preference gives an empty string here, which only logs a warning.
		if(dvdstylerpath.length() > 0)
		{
			File exe = new File(dvdstylerpath);
			if(exe.exists())
			{
				// An argument array passes the program path and the XML path as separate
				// arguments, so spaces in either need no quoting.
				String[] args = new String[]{dvdstylerpath,xmlFile};
				try {
					runtime.exec(args);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				log.warn("dvd styler not found:" + dvdstylerpath);
			}
		}else{
			log.warn("dvd styler path is empty"); //$NON-NLS-1$
		}

	}


	/**
	 * xmlドキュメントをファイルに書き込みます。
	 *
	 * @param document
	 * @param path
	 */
	public void writeXML(Document document,String path)
	{
        log.info(path);
        log.info(document);

		Writer writer = null;
		try {
		// The declared encoding must match the charset of the writer below, which is also UTF-8.
		// Output is indented.
		Transformer serial = TransformerFactory.newInstance().newTransformer();
		serial.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		serial.setOutputProperty(OutputKeys.INDENT, "yes");
		// Sets an indent width of 2 spaces through the Apache XSLT output property, which INDENT
		// alone does not control.
		serial.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		writer
            = new BufferedWriter(
					new OutputStreamWriter(
                            new FileOutputStream(new File(path)),
                            "UTF-8"
                            ));

			serial.transform(new DOMSource(document), new StreamResult(writer));
			writer.close();
		} catch (IOException e) {
            // Failures are logged and printed, not rethrown, so performFinish cannot tell that the
            // file was not written.
            log.info(e.getMessage()); e.printStackTrace();
		} catch (TransformerException e) {
            log.info(e.getMessage()); e.printStackTrace();
	    }
	}
}

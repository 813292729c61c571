/*
 * Adds a drag-and-drop tab that inserts a text snippet into dropped HTML files. TextInsertTab
 * builds the form, and beforeConvert copies the widget values into a TextInsertSetting that
 * inconvert and insertText then read, so it must run before any file is converted. inconvert walks
 * a dropped file or folder recursively and sends each htm, html or shtml file through
 * TextInsertInputStream. When input and output are the same file, the result goes to a temp file
 * that replaces the original, either after moving the original to a .bkp copy or after confirming
 * overwrite. Each file's outcome is written to the plugin's process console.
 */
package jp.quadevex.akjrcp.textinsert;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.dropsomething.DirectoryBasedDropSomething;
import jp.quadevex.akjrcp.dropsomething.IDropSomething;
import jp.quadevex.akjrcp.ui.FileDirChoicer;
import jp.quadevex.akjrcp.util.PathnameUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * Only supplies the tab: createTab adds one item whose control is a new TextInsertTab tied to this
 * builder.
 */
public class TextInsertTabBuilder implements IDropSomething{
	static public Log log = LogFactory.getLog(TextInsertTabBuilder.class);
	public void createTab(ViewPart part, CTabFolder tab) {
		CTabItem tabItem1 = new CTabItem(tab, SWT.NONE);
		tabItem1.setText(Messages.getString("dropandsomething.textinsert"));
		tabItem1.setControl(new TextInsertTab(this, tab, SWT.NULL));
	}
	public static class TextInsertTab extends DirectoryBasedDropSomething {

		private Button ignore;
		private Button before;
		private Button after;
		private Button replace;
		private Text insertText;
		private Text targetText;
		private TextInsertSetting setting;
		private Label dragHere;
		private String[] extensions;
		private CCombo charcode;
		private Button keeptime;
		final TextInsertTabBuilder tabBuilder;
		public TextInsertTab(TextInsertTabBuilder builder,Composite parent,
				int style) {
			super(parent, style);
			tabBuilder = builder;
			//対象の拡張子は現状htm,html,shtmlしかつかえない。
			extensions = new String[] {
					"htm", "html", "shtml" };
		}
		/**
		 * Builds the form top to bottom; setPreferenceKey precedes createDirectoryInfo, which
		 * provides the samefolder, backup and directoryChooser controls that updateStatus checks
		 * at the end.
		 */
		public Composite createControls(Composite parent) {
			log.trace("createControl");

			// DnD画面
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(1, true));

			//ターゲット(挿入場所のしるし)の文字列を入力するコンポジット
			Composite targetComposite = new Composite(composite, SWT.NULL);
			targetComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			targetComposite.setLayout(new GridLayout(3, false));
			{
				//挿入ボックスラベル
				Label label = new Label(targetComposite, SWT.NULL);
				label.setText(Messages.getString("textinsert.target"));//$NON-NLS-1$
				//ignore case ボタン
				ignore = new Button(targetComposite, SWT.CHECK);
				// Case is ignored by default.
				ignore.setSelection(true);
				ignore.setText(Messages.getString("textinsert.ignore"));//$NON-NLS-1$
				//ターゲットを入れる場所
				targetText = new Text(targetComposite, SWT.SINGLE);
				targetText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				// Default target and the preselected "before" radio insert the snippet just ahead
				// of the closing body tag.
				targetText.setText("</body>");
			}
			//発見したターゲットに対する操作のコンポジット
			Composite beforeafter = new Composite(composite,SWT.NULL);
			{
				beforeafter.setLayout(new GridLayout(3, true));

				//直前に入れるかのラジオボタン
				before = new Button(beforeafter, SWT.RADIO);
				before.setSelection(true);
				before.setText(Messages.getString("textinsert.before"));
				//直後に入れるかのラジオボタン
				after = new Button(beforeafter, SWT.RADIO);
				after.setText(Messages.getString("textinsert.after"));
				//置き換えるかのやつ
				replace = new Button(beforeafter, SWT.RADIO);
				replace.setText(Messages.getString("textinsert.replace"));
			}
			setPreferenceKey("textinsert");
			createDirectoryInfo(composite);

			//インサートテキストの箇所
			Label inserttextLabel = new Label(composite,SWT.NONE);
			inserttextLabel.setText(Messages.getString("textinsert.inserttext"));

			insertText = new Text(composite, SWT.MULTI);
			insertText.setLayoutData(new GridData(GridData.FILL_BOTH));
			insertText.setText("<!--put your code-->");
			Composite textandchar = new Composite(composite,SWT.NONE);
			textandchar.setLayout(new GridLayout(3, false));

			Label charcodelabel = new Label(textandchar,SWT.NONE);
			charcodelabel.setText(Messages.getString("textinsert.charcode"));
			// The combo is editable, so any typed encoding name reaches TextInsertInputStream; an
			// unsupported one makes its read throw UnsupportedEncodingException, which insertText
			// catches as an IOException.
			charcode = new CCombo(textandchar,SWT.NONE);
			charcode.add("SJIS");
			charcode.add("iso-8859-1");
			charcode.add("MS932");
			charcode.add("EUC-JP");
			charcode.add("JIS");
			charcode.add("UTF-8");
			charcode.add("UTF-16");
			// Index 0 makes SJIS the default encoding.
			charcode.select(0);
			keeptime = new Button(textandchar,SWT.CHECK);
			keeptime.setText(Messages.getString("textinsert.keeptime"));


			// ドラッグしてくださいラベル
			dragHere = new Label(composite, SWT.NONE);
			GridData data = new GridData(GridData.FILL_BOTH);
			dragHere.setLayoutData(data);

			updateStatus();
			return composite;
		}

		public void setMessage(String string) {
			if (dragHere != null) {
				dragHere.setForeground(new Color(Display.getCurrent(), 64, 255, 64));
				dragHere.setText(string);
			}
		}
		public void setErrorMessage(String string) {
			if (dragHere != null) {
				dragHere.setForeground(new Color(null, 255, 0, 0));
				dragHere.setText(string);
			}
		}
		/**
		 * Listener for the directory chooser: adding an entry rechecks whether conversion is
		 * allowed, while removal changes nothing.
		 */
		public class FolderChoosed implements FileDirChoicer.FileStatusChangeListener {
			public void removeList(
					jp.quadevex.akjrcp.ui.FileDirChoicer.FileStatusChangeEvent fs) {
			}
			public void addList(
					jp.quadevex.akjrcp.ui.FileDirChoicer.FileStatusChangeEvent fs) {
				updateStatus();
			}
		}

		/**
		 * inputにテキストを挿入してoutputに書き出す
		 */
		private void insertText(File input,File output){

			File tmpOutput = null;
			if(input.equals(output)){
				if(!output.canWrite()){
					log.info("read only file");
					printConsole(output,false);
					return;
				}
				log.info("same file:"+input);
				//同じファイルの場合true ならバックアップ false なら上書き
				boolean backup = setting.isBackup();
				if(!backup){
					//上書きの場合
					boolean yesno = askOverwrite(output);
					if(!yesno){
						//上書きをしない
						log.info("don't over write");
						return;
					}
				}
				//上書きする場合だったら
				try{
					log.info("make tmp");
					// The temp file lives next to the output, so renaming it into place works.
					tmpOutput = File.createTempFile("tmpinsert", ".html", output.getParentFile());
				} catch (IOException e){
					e.printStackTrace();
				}
			}else{
				tmpOutput = output;
			}
			try{
				// Creates the export subfolders that mirror the source tree before the output
				// stream opens.
				output.getParentFile().mkdirs();
				TextInsertInputStream tinput;
				FileInputStream finput = new  FileInputStream(input);
				tinput = new TextInsertInputStream(finput,setting.getTargetText(),setting.getInsertText(),setting.getMode(),setting.getCharCode());
				// Case handling must be set before the first read, since matching starts on that
				// call.
				tinput.setIgnore(setting.isIgnore());
				BufferedInputStream binput = new BufferedInputStream(tinput);
				BufferedOutputStream boutput = new BufferedOutputStream(new FileOutputStream(tmpOutput));
				int b;
				while((b = binput.read())!=-1){
					boutput.write(b);
				}
				boutput.close();
				binput.close();

				// Identity holds only in the different-file branch, where output was written
				// directly and nothing needs to be renamed.
				if(tmpOutput == output){
					//別の場所へ直接書き出した
					printConsole(output,true);
					return;
				}

				// Backup path: the original is renamed to name.bkp, clearing any earlier .bkp
				// first, and the temp file then takes the original path.
				if(setting.isBackup()){
					String outputPath = output.getAbsolutePath();
					File backupFile = new File(output.getParent(),output.getName()+".bkp");
					if(backupFile.exists()){
						boolean bk = backupFile.delete();
						if(!bk){
							log.info("delete faild:" + backupFile);
						}
					}
					// The timestamp is captured before the original is renamed away, so keeptime
					// can copy it onto the new file.
					long time = output.lastModified();
					boolean result = output.renameTo(backupFile);
					File newOutput = new File(outputPath);

					// If renaming fails, the temp file is deleted and a failure is reported.
					boolean result2 = tmpOutput.renameTo(newOutput);
					if(setting.isKeeptime()){
						newOutput.setLastModified(time);
					}
					log.info("make backup:"+result+","+backupFile);
					log.info("make insert:"+result2+","+tmpOutput);
					if(!result2){
						tmpOutput.delete();
					}
					printConsole(newOutput,result2);
				}else{

				// The original's timestamp goes onto the temp file before that file replaces it,
				// so the replacement keeps the old time.
				if(setting.isKeeptime()){
					long time = output.lastModified();
					tmpOutput.setLastModified(time);
				}
				// Deleting first lets renameTo succeed on platforms where it will not replace an
				// existing file.
				boolean result2=output.delete();
				log.info("make insert:"+result2+","+output);
				boolean result = tmpOutput.renameTo(output);
				log.info("make insert:"+result+","+tmpOutput);
				if(!result){
					tmpOutput.delete();
				}
				printConsole(output,result);
				}
			}catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
		/**
		 * Console line format is "[success],<absolute path>" or "[faild],<absolute path>", each
		 * ending in a newline.
		 */
		public void printConsole(File file,boolean success){
			String message="";
			if(success){
				 message = "[success],"+file.getAbsolutePath()+"\n";
			}else{
				 message = "[faild],"+file.getAbsolutePath()+"\n";
			}
			Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(message);
		}

		/**
		 * The dropped item's parent is the base folder; with sameFolder on it is also the export
		 * folder, so a dropped file maps back onto itself and insertText takes the same-file
		 * route.
		 */
		public void inconvert(File file) {
			if(setting.isSameFolder()){
				convert(file,file.getParent(),file.getParent());
			}else{
				convert(file,file.getParent(),setting.getExportDir());
			}
		}

		/**
		 * Recurses through folders; files whose extension is not in extensions are skipped
		 * silently.
		 */
		private void convert(File file,String baseDir,String exportDir) {
			if(!file.isFile()){
				String[] lists = file.list();
				for (int i = 0; i < lists.length; i++) {
					convert(new File(file,lists[i]),baseDir,exportDir);
				}
			}else{
				if(PathnameUtils.isContainExtension(file.getName(), extensions)){
					// The part of the path that getRemainPath returns relative to baseDir is
					// rebuilt under exportDir.
					String remain = PathnameUtils.getRemainPath(baseDir, file.getAbsolutePath());
					insertText(file,new File(exportDir,remain));
				}
			}
		}

		/** 挿入文字、ターゲットになる文字列、挿入モード,出力フォルダなどが入る*/
		public class TextInsertSetting{
			private String insertText;
			private String targetText;
			private int mode;
			private boolean ignore;
			private boolean all;
			private String  exportDir;
			private String  charCode;
			private boolean backup;
			private int overwritemode;
			private boolean sameFolder;
			private boolean keeptime;
			public boolean isKeeptime() {
				return keeptime;
			}

			public void setKeeptime(boolean keeptime) {
				this.keeptime = keeptime;
			}

			public boolean isSameFolder() {
				return sameFolder;
			}
			public void setSameFolder(boolean sameFolder) {
				this.sameFolder = sameFolder;
			}
			public String getCharCode() {
				return charCode;
			}
			public void setCharCode(String charCode) {
				this.charCode = charCode;
			}
			public boolean isAll() {
				return all;
			}
			public void setAll(boolean all) {
				this.all = all;
			}
			public boolean isIgnore() {
				return ignore;
			}
			public void setIgnore(boolean ignore) {
				this.ignore = ignore;
			}
			public String getInsertText() {
				return insertText;
			}
			public void setInsertText(String insertText) {
				this.insertText = insertText;
			}
			public int getMode() {
				return mode;
			}
			public void setMode(int mode) {
				this.mode = mode;
			}
			public String getTargetText() {
				return targetText;
			}
			public void setTargetText(String targetText) {
				this.targetText = targetText;
			}
			public String getExportDir() {
				return exportDir;
			}
			public void setExportDir(String exportDir) {
				this.exportDir = exportDir;
			}
			public boolean isBackup() {
				return backup;
			}
			public void setBackup(boolean backup) {
				this.backup = backup;
			}
			public int getOverwritemode() {
				return overwritemode;
			}
			public void setOverwritemode(int overwritemode) {
				this.overwritemode = overwritemode;
			}
		}
		/**
		 * Mode 0, 1 and 2 equal TextInsertInputStream's BEFORE, AFTER and REPLACE; with neither
		 * after nor replace selected, the mode stays BEFORE.
		 */
		public void beforeConvert() {
			setting = new TextInsertSetting();
			setting.setIgnore(ignore.getSelection());
			setting.setInsertText(insertText.getText());
			int mode = 0;
			if(after.getSelection()){
				mode = 1;
			}else if(replace.getSelection()){
				mode = 2;
			}
			setting.setMode(mode);
			setting.setTargetText(targetText.getText());
			// The export directory is recorded even when sameFolder is chosen; inconvert then
			// ignores it.
			setting.setExportDir(directoryChooser.getAbsoluteFilePath());
			setting.setCharCode(charcode.getText());
			//allは設定していない
			setting.setBackup(backup.getSelection());
			setting.setSameFolder(samefolder.getSelection());
			setting.setKeeptime(keeptime.getSelection());
		}
		/**
		 * Pauses the calling thread for 500 ms after a conversion.
		 */
		public void afterConvert() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		public void cancelConvert() {
			//change nothing
		}
		public IPreferenceStore getPreferenceStore() {
			return Akj_betasPlugin.getDefault().getPreferenceStore();
		}
		public boolean setFocus() {
			return false;
		}
		/**
		 * Conversion is enabled only when the output goes to the same folder or an export folder
		 * has been chosen; otherwise the label shows an error.
		 */
		public void updateStatus() {
			if (samefolder == null || directoryChooser == null) {
				log.warn("you must createDirectoryInfo(composite); in createControls");
				return;
			} else if(!samefolder.getSelection() && directoryChooser.getAbsoluteFilePath().equals("")){
				setErrorMessage(Messages.getString("dropsomething.choose_folder"));//$NON-NLS-1$
				setCanConvert(false);
			} else {
				setMessage(Messages.getString("dropsomething.drag_folder"));//$NON-NLS-1$
				setCanConvert(true);
			}
		}
	}
}

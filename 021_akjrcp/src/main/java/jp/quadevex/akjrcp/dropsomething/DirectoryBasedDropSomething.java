/*
 * Adds an output-directory panel to a drop tab: a same-folder checkbox that turns the directory
 * chooser off, the chooser itself, and a backup checkbox, whose states subclasses read through the
 * getters. Toggling the checkbox or adding a path to the chooser calls the abstract updateStatus,
 * so the subclass can refresh its own state. initConvert builds an overwrite controller on the
 * Dropsomething view's shell and releaseConvert clears it, so askOverwrite relies on being called
 * between those two calls.
 */
package jp.quadevex.akjrcp.dropsomething;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PlatformUI;

/**
 * ディレクトリベースのドロップ則
 * <p>入力ファイル、出力ディレクトリ、ファイルリストが必要な場合</p>
 * <p>backup,save dir</p>
 * <p>simple support overwrite question</p>
 */
public abstract class DirectoryBasedDropSomething extends DropsomethingTab {

	protected Button samefolder;
	protected Button backup;
	protected FileDirChoicer directoryChooser;

	public DirectoryBasedDropSomething(Composite parent, int style) {
		super(parent, style);
		
	}
		
	/**
	 * 出力ディレクトリ指定用コンポジット生成
	 * @param parent
	 */
	public void createDirectoryInfo(Composite parent){
		// A three-column grid, so the checkbox, the chooser and the backup checkbox sit on one row
		// in the order they are created.
		Composite savedirs = new Composite(parent,0);
		savedirs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		savedirs.setLayout(new GridLayout(3,false));
		samefolder = new Button(savedirs,SWT.CHECK);
		samefolder.setText(Messages.getString("textinsert.samefolder"));
		samefolder.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e){
				sameFolderSelected();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		directoryChooser = new FileDirChoicer(savedirs,0,1,Messages.getString("textinsert.exportfolder"));
		// Only additions refresh the status; FolderChoosed ignores removals.
		directoryChooser.addFileListChangeListener(new FolderChoosed());
		directoryChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		backup = new Button(savedirs,SWT.CHECK);
		backup.setText(Messages.getString("textinsert.backup"));
		// Both checkboxes start checked, so the chooser starts disabled.
		backup.setEnabled(true);
		backup.setSelection(true);
		samefolder.setSelection(true);
		// Called by hand because setSelection in SWT fires no selection event; this also runs
		// updateStatus once while the panel is still being built, so a subclass's updateStatus
		// must cope with that.
		sameFolderSelected();
	}
	
	public boolean isBackup(){
		return backup.getSelection();
	}

	public boolean isSameFolder(){
		return samefolder.getSelection();
	}

	public String getChoosedPath(){
		return directoryChooser.getAbsoluteFilePath();
	}

	/**
	 * 同じフォルダに出力する場合は出力フォルダ指定を無効にする
	 */
	public void sameFolderSelected(){
		if(samefolder.getSelection()){
			directoryChooser.setEnabled(false);
		}else{
			directoryChooser.setEnabled(true);
		}
		updateStatus();
	}

	public class FolderChoosed implements FileDirChoicer.FileStatusChangeListener{
		public void removeList(FileDirChoicer.FileStatusChangeEvent e) {}
		public void addList(FileDirChoicer.FileStatusChangeEvent e) {
			updateStatus();
		}
	}

	/**
	 * Null until initConvert and again after releaseConvert.
	 */
	private FileOverwriteControler overwriteControl;
	/**
	 * @param output 
	 * @return ファイルを上書きしてよい場合
	 */
	public boolean askOverwrite(File output){
		FileOverwriteControler.AskOverwrite ask = new FileOverwriteControler.AskOverwrite(overwriteControl,output);
		// syncExec runs the question on the display thread and blocks the calling conversion
		// thread until it returns, so isOverwrite is read only after the user has answered.
		PlatformUI.getWorkbench().getDisplay().syncExec(ask);
		return ask.isOverwrite();
	}


	public abstract void updateStatus();


	/* (非 Javadoc)
	 * @see jp.quadevex.akjrcp.dropsomething.DropsomethingTab#initConvert()
	 */
	public void initConvert() {
		// The view is looked up on the active page, so the Dropsomething view must be open when a
		// conversion starts.
		final IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DropsomethingView.ID);
		IViewSite viewSite = view.getViewSite();
		overwriteControl = new FileOverwriteControler(viewSite.getShell(),SWT.NONE);
	}
	/* (非 Javadoc)
	 * @see jp.quadevex.akjrcp.dropsomething.DropsomethingTab#releaseConvert()
	 */
	public void releaseConvert() {
		overwriteControl = null;
	}
		
	
}

/*
 * Base for drop tabs that write their output to a folder. createDirectoryInfo builds a row with a
 * "same folder" check box, a folder chooser and a "backup" check box. It restores their state from
 * the subclass's preference store under getPreferenceKey() + ".directoryinfo.*" and writes every
 * later change straight back. Checking "same folder" disables the chooser, and every state change
 * ends in the subclass's updateStatus. During a run, one FileOverwriteControler per run lets the
 * worker thread ask about overwriting on the UI thread.
 */
package jp.quadevex.akjrcp.dropsomething;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public abstract class DirectoryBasedDropSomething extends DropsomethingTab {

	

	protected Button samefolder;
	protected Button backup;
	
	protected FileDirChoicer directoryChooser;
	
	private FileOverwriteControler overwriteControl;

	public DirectoryBasedDropSomething(Composite parent, int style) {
		super(parent, style);
		// Takes the plug-in's printer at construction, so the plug-in must already be started when
		// a tab is built.
		setProcessPrinter(Akj_betasPlugin.getDefault().getProcessPrinter());
	}

	public abstract IPreferenceStore getPreferenceStore();
	
	/**
	 * setPreferenceKey must have been called before this, because the key is prefixed to every
	 * preference name used here and in the saving listener.
	 */
	public void createDirectoryInfo(Composite parent){
		Composite savedirs = new Composite(parent, SWT.NONE);
		savedirs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		savedirs.setLayout(new GridLayout(3, false));

		samefolder = new Button(savedirs,SWT.CHECK);
		samefolder.setText(Messages.getString("textinsert.samefolder"));
		samefolder.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				sameFolderSelected();
			}
			
		});
		
		IPreferenceStore preference = getPreferenceStore();
		
		// First use therefore starts with both boxes checked and no folder.
		preference.setDefault(getPreferenceKey() + ".directoryinfo.samefolder",true);
		preference.setDefault(getPreferenceKey() + ".directoryinfo.backup",true);
		preference.setDefault(getPreferenceKey() + ".directoryinfo.directory","");
		directoryChooser = new FileDirChoicer(savedirs,SWT.NONE,1,Messages.getString("textinsert.exportfolder"));
		String directoryPath = preference.getString(getPreferenceKey() + ".directoryinfo.directory");
		// A stored folder that no longer exists is shown as empty; the stored value stays until
		// the chooser reports a change.
		if (! new File(directoryPath).exists()) directoryPath = "";
		directoryChooser.setFilePath(directoryPath);
		// Refreshes status when a folder is chosen; the listener that saves the folder is added
		// further down.
		directoryChooser.addFileListChangeListener(new FolderChoosed());
		directoryChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		backup = new Button(savedirs,SWT.CHECK);
		backup.setText(Messages.getString("textinsert.backup"));
		backup.setEnabled(true);
		backup.setSelection(preference.getBoolean(getPreferenceKey() +".directoryinfo.backup"));
		

		// setSelection does not fire SWT selection events, so sameFolderSelected is called by hand
		// to sync the chooser and run updateStatus with the restored state.
		samefolder.setSelection(preference.getBoolean(getPreferenceKey() +".directoryinfo.samefolder"));
		sameFolderSelected();
		// Attached last so that restoring the saved state above does not write it back.
		SaveDirectoryInfoPreferenceStore ss = new SaveDirectoryInfoPreferenceStore();
		directoryChooser.addFileListChangeListener(ss);
		backup.addSelectionListener(ss);
		samefolder.addSelectionListener(ss);
	}
	
	/**
	 * Saves each change immediately; both chooser callbacks store whatever absolute path the
	 * chooser currently reports.
	 */
	public class SaveDirectoryInfoPreferenceStore implements SelectionListener, FileDirChoicer.FileStatusChangeListener{
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			Control control = (Control)e.getSource();
			
			if (control == backup){
				getPreferenceStore().setValue(getPreferenceKey() +".directoryinfo.backup", backup.getSelection());
			}
			else if (control == samefolder){
				getPreferenceStore().setValue(getPreferenceKey() +".directoryinfo.samefolder", samefolder.getSelection());
			}
		}

		public void addList(FileDirChoicer.FileStatusChangeEvent event) {
			getPreferenceStore().setValue(getPreferenceKey() +".directoryinfo.directory", directoryChooser.getAbsoluteFilePath());
		}

		public void removeList(FileDirChoicer.FileStatusChangeEvent event) {
			getPreferenceStore().setValue(getPreferenceKey() +".directoryinfo.directory", directoryChooser.getAbsoluteFilePath());
		}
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
	 * Enables the chooser before calling updateStatus, so the subclass sees the new state.
	 */
	public void sameFolderSelected() {
		if (samefolder.getSelection()){
			directoryChooser.setEnabled(false);
		}else{
			directoryChooser.setEnabled(true);
		}
		updateStatus();
	}

	public abstract void updateStatus();

	/**
	 * Only adding a folder refreshes the status; removeList leaves the status as it is.
	 */
	public class FolderChoosed implements FileDirChoicer.FileStatusChangeListener{

		public void addList(FileDirChoicer.FileStatusChangeEvent event) {
			updateStatus();
		}

		public void removeList(FileDirChoicer.FileStatusChangeEvent event) {
			
		}
		
	}
	
	
	/**
	 * Overrides the empty base hook; askOverwrite needs overwriteControl, so it works only between
	 * this call and releaseConvert.
	 */
	public void initConvert(){
		// A fresh controller is created for each run. startConvert calls this on the UI thread
		// before the worker thread starts; tabs without a view part use their own shell.
		overwriteControl = new FileOverwriteControler(getViewPart() != null ? getViewPart().getViewSite().getShell() : getShell(), 
				2);
	}
	
	/**
	 * Called on the UI thread from FinishConvert and from actionCancel.
	 */
	public void releaseConvert(){
		overwriteControl = null;
	}
	
	/**
	 * syncExec blocks the calling worker thread until the question has been answered on the UI
	 * thread, so isOverwrite is read only after the user's choice.
	 */
	public boolean askOverwrite(final File output){
		FileOverwriteControler.AskOverwrite ask = new FileOverwriteControler.AskOverwrite(overwriteControl,output);
		PlatformUI.getWorkbench().getDisplay().syncExec(ask);
		return ask.isOverwrite();
	}
}

/*
 * Lists the title sets of a picked DVD directory and byte-copies the files of the first selected
 * set, in order, into one output file on a background thread that can be cancelled. exec switches
 * the view into a running state: the exec button becomes cancel, and the open and save buttons are
 * disabled. It then starts MergeFiles and a FileSizeProgressMonitor that is given the export file
 * and the summed input size. MergeFiles polls the shared cancelling flag. When it finishes or is
 * cancelled it runs FinishExecute on the display thread through syncExec to restore the buttons.
 * actionCancel tells StartExec whether a press means start or cancel.
 */
package jp.quadevex.akjrcp.videotools.vobmerge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.ui.FileSizeProgressMonitor;
import jp.quadevex.akjrcp.util.ProgressMonitorUtils;
import jp.quadevex.akjrcp.videotools.dvdtoxvid.CheckToRadio;
import jp.quadevex.akjrcp.videotools.dvdtoxvid.DVDData;
import jp.quadevex.akjrcp.videotools.dvdtoxvid.DVDTitleSet;
import jp.quadevex.akjrcp.videotools.dvdtoxvid.DVDTitleSetComposite;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class VOBCopyMergeView extends ViewPart {	
	public static Log log = LogFactory.getLog(VOBCopyMergeView.class);
	
	public static final String ID = VOBCopyMergeView.class.getName();
	
	/**
	 * Rebuilt by openDir. It is null until a directory is opened, and both StartExec and
	 * updateExecButton treat null or empty as nothing to merge.
	 */
	DVDTitleSetComposite[] titleSetComposits;
	
	private Composite composite;
	private DVDData dvdData;
	private ScrolledComposite scroll;
	private Text saveFilePath;
	/**
	 * The same button starts a merge and, while one runs, cancels it; its label switches between
	 * execLabel and cancelLabel.
	 */
	private Button execButton;
	/**
	 * True from exec until FinishExecute runs, and it routes the exec button press to cancel().
	 */
	private boolean actionCancel;
	private String execLabel = "    copy merge    ";
	private String cancelLabel = 
			"cancel";
	private Button openButton;
	/**
	 * Set by cancel() and cleared by exec before the worker starts. MergeFiles reads it before
	 * each attempt, before each input file and before each chunk.
	 */
	private boolean cancelling;
	/**
	 * Created anew by each exec. It is null before the first run, which is why cancel() checks it.
	 */
	private FileSizeProgressMonitor progressMonitor;
	private Button saveButton;
	
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout());
		
		Composite actionPanel = new Composite(parent, SWT.NONE);
		actionPanel.setLayout(new RowLayout());
		openButton = new Button(actionPanel, SWT.NONE);
		ImageDescriptor opendirIcon = AbstractUIPlugin.imageDescriptorFromPlugin(Akj_betasPlugin.PLUGIN_ID,"icons/opendir.gif");		
		openButton.setImage(opendirIcon.createImage());
		openButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				openDir();
			}
			
		});
		scroll = new ScrolledComposite(
					parent
					,SWT.V_SCROLL|SWT.BORDER
					);
		GridData gdata = new GridData(
				GridData.FILL_BOTH
				);
		gdata.grabExcessVerticalSpace = true;
		
		scroll.setLayoutData(gdata);
			composite = new Composite(scroll,SWT.NONE);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));
			composite.setLayout(new GridLayout(1,false));
			dvdData = new DVDData();
		scroll.setContent(composite);
		scroll.setMinSize(-1,100);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		
		Composite execPanel = new Composite(parent,SWT.NONE);
		execPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				execPanel.setLayout(new GridLayout(3,false));
		
			execButton = new Button(execPanel,SWT.NONE);
			execButton.setText(execLabel);
			execButton.addSelectionListener(new StartExec());
			
			saveFilePath = new Text(execPanel,SWT.READ_ONLY);
			saveFilePath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			saveButton = new Button(execPanel,SWT.NONE);
			saveButton.setText("set save file");
			saveButton.addSelectionListener(new SaveFile());
		// With no save path yet, this leaves the exec button disabled at start.
		updateExecButton();
	}
		
	/**
	 * Stops any running merge before the view goes away. The 100 ms pause only gives the worker a
	 * chance to see the flag; it does not wait for the worker to end.
	 */
	public void dispose() {
		cancel();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.dispose();
	}

	/**
	 * Only raises flags. Deleting the partial output and restoring the buttons happen in
	 * MergeFiles and FinishExecute.
	 */
	public void cancel(){
		cancelling = true;
		if(progressMonitor != null){
			progressMonitor.setCancel(true);
		}
	}

	public class StartExec implements SelectionListener{

		public void widgetDefaultSelected(SelectionEvent e) {}

		public void widgetSelected(SelectionEvent e) {
			// While a merge runs, actionCancel is true and the same press cancels instead.
			if(!actionCancel){		
    			if(saveFilePath.getText().length() == 0){
    				return;
    			}
    			if(titleSetComposits == null || titleSetComposits.length == 0){
    				return;
    			}
    			DVDTitleSetComposite titleSet = null;
    			for(int i = 0; i < titleSetComposits.length;i++){
    				if(titleSetComposits[i].getSlected()){
    					titleSet = titleSetComposits[i];
    					break;
    				}
    			}
    			if(titleSet != null){
    				File[] files = titleSet.getEncodingFile();
    				// exec runs on the UI thread but only sets up state and starts threads; the
    				// copying itself happens in MergeFiles.
    				exec(files,new File(saveFilePath.getText()));
    			}
			}else{
				cancel();
			}
		}
	}

	/**
	 * Extends Thread but is only handed to syncExec as a Runnable, so run executes on the display
	 * thread, which SWT requires for these widget calls.
	 */
	public static class FinishExecute extends Thread{
		final VOBCopyMergeView view;
	
		public FinishExecute(VOBCopyMergeView view) {
			this.view = view;
		}

		public void run() {
			view.execButton.setText(view.execLabel);
			view.actionCancel = false;
			view.saveButton.setEnabled(true);
			view.openButton.setEnabled(true);
		}
	}
	
	/**
	 * Enables the button only when a save path and at least one title set exist. Whether a set is
	 * selected is checked later by StartExec, which does nothing when none is.
	 */
	public void updateExecButton(){
		if(saveFilePath.getText().length() == 0){
			execButton.setEnabled(false);
			return;
		}
		if(titleSetComposits == null || titleSetComposits.length == 0){
			execButton.setEnabled(false);
			return;
		}
		System.out.println(titleSetComposits.length);
		execButton.setEnabled(true);
	}

	// builds the "a"+"b"+... source list for "copy /b"
	@SuppressWarnings("unchecked")
	public String mixCommand(File[] files){
		String ret = "";
		for(int i = 0; i < files.length; i++){
			ret += "\"" + files[i].getAbsolutePath() + "\"";
			if(i != files.length - 1){
				ret += "+";
			}
		}
		return ret;
	}
	
	public static class MergeFiles extends Thread{
		private File[] files;
		private File export;
		final VOBCopyMergeView view;
		public MergeFiles(VOBCopyMergeView view,File[] files,File export) {
			this.view = view;
			this.files = files;
			this.export = export;
		}

		public void run() {
			// on an I/O error the whole merge starts over until it succeeds or is cancelled
			while(true){
				if(view.cancelling){
					break;
				}
				BufferedOutputStream bout = null;
				BufferedInputStream binput = null;
				try {
					bout
						= new BufferedOutputStream(new FileOutputStream(export),10240);
					for(int i = 0; i < files.length; i++){
						// A cancel leaves the file loop early, then the output is closed and the
						// outer loop exits through the normal break.
						if(view.cancelling){
							break;
						}
						
						log.info("open:" + files[i] );

						binput
							= new BufferedInputStream(new FileInputStream(files[i]),10240);
						byte[] b = new byte[1024];
						int r;
						// Data is appended in 1024-byte chunks, so a cancel stops the copy within
						// one chunk of the current position.
						while((r = binput.read(b)) != -1){
							if(view.cancelling){
								break;
							}
							bout.write(b,0,r);
						}
						binput.close();
						log.info("close:" + files[i] );
					}
					bout.close();
					break;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Streams left open by an exception are closed here; after a normal run both
					// are already closed and closing again is quiet.
					IOUtils.closeQuietly(binput);
					IOUtils.closeQuietly(bout);
				}
			}
			if(view.cancelling){
				// Only a cancelled run deletes the partial output; a completed merge keeps it.
				export.delete();
			}
			// syncExec makes this worker wait until the buttons have been restored on the display
			// thread.
			PlatformUI.getWorkbench().getDisplay().syncExec(new FinishExecute(view));
		}
	}
	
	public void exec(File[] files,File export){
		System.out.println(ArrayUtils.toString(files));
		System.out.println(export);
		// Any existing output is removed first. If that fails, nothing starts and the view stays
		// idle.
		if(export.exists()){
			boolean r = export.delete();
			if(!r){
				log.warn("delete-faild:" + export);
				return;
			}
		}
		saveButton.setEnabled(false);
		openButton.setEnabled(false);
		// Cleared before the worker starts; otherwise a flag left over from an earlier cancel
		// would stop the new merge at once.
		cancelling = false;
		actionCancel = true;
		execButton.setText(cancelLabel);
		Thread t = new Thread(new MergeFiles(this,files,export));
		t.start();
		progressMonitor = new FileSizeProgressMonitor();
		long total = 0;
		for(int i = 0; i < files.length; i++){
			// The expected size is the sum of all inputs, e.g. 1,000,000 and 500,000 bytes give a
			// maximum of 1,500,000.
			total += files[i].length();
		}
		progressMonitor.setFile(export);
		progressMonitor.setProgressMonitor(ProgressMonitorUtils.getProgressMonitor());
		progressMonitor.setMaxFileSize(total);
		progressMonitor.start();
	}
	
	public class SaveFile implements SelectionListener{

		public void widgetDefaultSelected(SelectionEvent e) {}

		public void widgetSelected(SelectionEvent e) {
			 FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),SWT.SAVE);
			 dialog.setFilterExtensions(new String[]{"*.avi"});
			 // This call replaces the *.avi filter list set just above, so the dialog offers
			 // *.vob.
			 dialog.setFilterExtensions(new String[]{"*.vob"});
			 String path = dialog.open();
			if(path != null){
				File f = new File(path);
				if(f.exists()){
					FileOverwriteControler controler
						= new FileOverwriteControler(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								1);
					boolean r = controler.canOverwrite(f);
					if(!r){
						return;
					}
				}
    			saveFilePath.setText(path);
			}
			// Runs even when the dialog was cancelled or overwrite refused, so the button state
			// always matches the current path.
			updateExecButton();
		}		
	}
	
	public void setFocus() {
	}
	
	public void openDir(String path){
		if(path == null){
			return;
		}
		// Old title-set widgets are disposed first so the list shows only the new directory.
		Control[] cs = composite.getChildren();
		for(int i = 0; i < cs.length; i++){
			cs[i].dispose();
		}
		dvdData.open(new File(path));
		CheckToRadio checkToRadio = new CheckToRadio();
		
		DVDTitleSet[] titleSets = dvdData.getTitleSets();
		System.out.println("titleset:" + titleSets.length);
		
		titleSetComposits = new DVDTitleSetComposite[titleSets.length];

		for(int i = 0; i < titleSets.length; i++){
			titleSetComposits[i] = new DVDTitleSetComposite(
						composite,
						SWT.NONE,
						titleSets[i],
						checkToRadio);
			titleSetComposits[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
		// Each title set reserves 140 pixels of height; two sets ask for 280.
		scroll.setMinHeight(140 * titleSets.length);
		scroll.pack();
		// Re-lays the view so the resized scroll pane takes effect.
		scroll.getParent().layout(true);
		updateExecButton();
	}
	
	public void openDir(){
		// The open button stays disabled while the directory dialog and the rebuild of the list
		// run.
		openButton.setEnabled(false);
        DirectoryDialog dialog = new DirectoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());	
		String path = dialog.open();
		openDir(path);
		openButton.setEnabled(true);
	}
}

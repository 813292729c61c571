/*
 * Lists the title sets found in a picked DVD directory and, on convert, runs an external ffmpeg
 * process over the files of the first selected set. openDir fills titleSetComposits and the save
 * dialog fills saveFilePath. StartExec needs both and then starts a worker thread that calls exec.
 * exec builds an argument array around mixCommand, starts the process, hands it to a
 * ProcessMonitor with a printer wrapping System.out, and blocks that worker until ffmpeg exits.
 */
package jp.quadevex.akjrcp.videotools.dvdtoxvid;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.util.PrintStreamProcessPrinter;
import jp.quadevex.akjrcp.util.ProcessMonitor;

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

/**
 * Lists the title sets of a chosen DVD directory and converts the joined files of the selected set
 * into one Xvid AVI with ffmpeg.
 */
public class DVDToXvidView extends ViewPart {	
	public static Log log = LogFactory.getLog(DVDToXvidView.class);
	
	public static final String ID = DVDToXvidView.class.getName();
	
	/**
	 * One entry per title set of the last opened directory, rebuilt by openDir. It is null until a
	 * directory is opened, and StartExec treats null or empty as nothing to convert.
	 */
	DVDTitleSetComposite[] titleSetComposits;
	
	private Composite composite;
	private DVDData dvdData;
	private ScrolledComposite scroll;
	/**
	 * Read-only for the user and set only by SaveFile; an empty text means no target has been
	 * chosen yet.
	 */
	private Text saveFilePath;
	
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout());
		
		Composite actionPanel = new Composite(parent, SWT.NONE);
		actionPanel.setLayout(new RowLayout());
		Button bt = new Button(actionPanel, SWT.NONE);
		ImageDescriptor opendirIcon = AbstractUIPlugin.imageDescriptorFromPlugin(Akj_betasPlugin.PLUGIN_ID,"icons/opendir.gif");		
		bt.setImage(opendirIcon.createImage());
		bt.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				openDir();
			}
			
		});
		// The title-set list lives in composite inside this vertically scrolling pane. The expand
		// flags stretch the content to the pane, and the minimum height set in openDir decides
		// when the scroll bar appears.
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
			composite.setLayout(new GridLayout(1,false));
			dvdData = new DVDData();
		scroll.setContent(composite);
		scroll.setMinSize(-1,100);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		
		Composite execPanel = new Composite(parent,SWT.NONE);
		execPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				// Three columns: the convert button, the stretching path field and the save
				// button.
				execPanel.setLayout(new GridLayout(3,false));
		
		Button convertButton = new Button(execPanel,SWT.NONE);
		convertButton.setText("    convert    ");
		convertButton.addSelectionListener(new StartExec());
		
		saveFilePath = new Text(execPanel,SWT.READ_ONLY);
		saveFilePath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button saveButton = new Button(execPanel,SWT.NONE);
		saveButton.setText("save");
		saveButton.addSelectionListener(new SaveFile());
	}
		
	public class StartExec implements SelectionListener{

		public void widgetDefaultSelected(SelectionEvent e) {}

		public void widgetSelected(SelectionEvent e) {
			if(saveFilePath.getText().length() == 0){
				return;
			}
			// A convert press before any directory is opened, or on a directory with no title
			// sets, is ignored.
			if(titleSetComposits == null || titleSetComposits.length == 0){
				return;
			}
			DVDTitleSetComposite titleSet = null;
			// The first selected composite wins; if none is selected, nothing starts.
			for(int i = 0; i < titleSetComposits.length;i++){
				if(titleSetComposits[i].getSlected()){
					titleSet = titleSetComposits[i];
					break;
				}
			}
			if(titleSet != null){
				// Both values are read here because SWT widgets may only be touched on the UI
				// thread; the worker gets plain File objects.
				final File[] files = titleSet.getEncodingFile();
				final File export = new File(saveFilePath.getText());
				// off the SWT event thread, so the view stays responsive while ffmpeg runs
				new Thread(){
					public void run(){
						exec(files,export);
					}
				}.start();
			}				
		}
	}

	// builds the a|b|... source list of ffmpeg's "concat:" input
	@SuppressWarnings("unchecked")
	public String mixCommand(File[] files){
		// For /d/a.vob and /d/b.vob this gives /d/a.vob|/d/b.vob. One file gives no "|", and
		// an empty array gives an empty string.
		String ret = "";
		for(int i = 0; i < files.length; i++){
			ret += files[i].getAbsolutePath();
			if(i != files.length - 1){
				ret += "|";
			}
		}
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	public void exec(File[] files,File export){
		System.out.println(ArrayUtils.toString(files));
		System.out.println(export);
		// "concat:" joins the sources byte for byte in array order; ffmpeg encodes them to Xvid and MP3.
		String[] command = {FFMpegUI.getFFmpeg(), "-y", "-i", "concat:" + mixCommand(files),
				"-vcodec", "libxvid", "-q:v", "4", "-acodec", "libmp3lame", "-ab", "128k", export.getAbsolutePath()};
		Runtime r = Runtime.getRuntime();
		try {
			System.out.println(ArrayUtils.toString(command));
			PrintStreamProcessPrinter s = new PrintStreamProcessPrinter(new PrintWriter(System.out));
			// Because the command is an argument array, no shell sees the "|" inside the concat
			// argument; it reaches ffmpeg as part of one argument.
			Process process = r.exec(command);
			ProcessMonitor monitor = new ProcessMonitor(process, s);
			monitor.startMonitor();
			try {
				// Blocks only the worker thread. Failures to start or interruptions are printed to
				// the console and nothing is reported back to the view.
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public class SaveFile implements SelectionListener{

		public void widgetDefaultSelected(SelectionEvent e) {}

		public void widgetSelected(SelectionEvent e) {
			 FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),SWT.SAVE);
			 // An existing file goes through FileOverwriteControler, and a refusal keeps the
			 // previously chosen path.
			 dialog.setFilterExtensions(new String[]{"*.avi"});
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
    			// The chosen path is stored even though the file may exist; the -y flag in exec
    			// lets ffmpeg replace it.
    			saveFilePath.setText(path);
			}
		}		
	}
	
	public void setFocus() {
	}
	
	public void openDir(String path){
		// A cancelled DirectoryDialog yields null, which leaves the current list untouched.
		if(path == null){
			return;
		}
		// The old title-set widgets are disposed before the new directory is read, so the list
		// never mixes two directories.
		Control[] cs = composite.getChildren();
		for(int i = 0; i < cs.length; i++){
			cs[i].dispose();
		}
		dvdData.open(new File(path));
		// One CheckToRadio per listing, shared by every composite built below.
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
		// Each title set reserves 140 pixels, so three sets ask for 420 and the pane scrolls once
		// it is shorter than that.
		scroll.setMinHeight(140 * titleSets.length);
		scroll.pack();
	}
	
	public void openDir(){
        DirectoryDialog dialog = new DirectoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		String path = dialog.open();
		openDir(path);		
	}
}

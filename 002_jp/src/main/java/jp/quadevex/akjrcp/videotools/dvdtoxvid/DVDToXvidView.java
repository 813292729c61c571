/*
 * Lets the user pick a DVD directory, shows each of its title sets as a DVDTitleSetComposite in a
 * vertically scrolling panel, and joins the files of the selected title set into a chosen save
 * path with a Windows binary copy. The title-set array and the save-path text field are shared by
 * the button handlers. openDir fills the array and SaveFile fills the field. StartExec does
 * nothing until both are set, then hands the files to exec, which writes a batch file and waits
 * for cmd.exe.
 */
package jp.quadevex.akjrcp.videotools.dvdtoxvid;

import com.galtazo.lib.standards.process.ProcessMonitor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.util.PrintStreamProcessPrinter;

import org.apache.commons.io.FileUtils;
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

public class DVDToXvidView extends ViewPart {
	public static Log log=LogFactory.getLog(DVDToXvidView.class);


	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = DVDToXvidView.class.getName();

	/**
	 * Filled by openDir(String) with one entry per title set, in the order DVDData returns them;
	 * stays null until a directory has been opened.
	 */
	DVDTitleSetComposite[] titleSetComposits;
	private Composite composite;
	private DVDData dvdData;
	private ScrolledComposite scroll;

	private Text saveFilePath;

	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout());

		final Composite actionPanel=new Composite(parent, SWT.NONE);

		actionPanel.setLayout(new RowLayout());
		Button bt=new Button(actionPanel, SWT.NONE);
		ImageDescriptor opendirIcon=AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.akjrcp.akj_betas", "icons/opendir.gif");
		bt.setImage(opendirIcon.createImage());
		bt.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

			@Override
			public void widgetSelected(SelectionEvent e) {

				openDir();
			}

		});


		// Only a vertical bar is requested; with expand-horizontal set below, the content
		// stretches to the view width instead of scrolling sideways.
		scroll=new ScrolledComposite(parent, SWT.BORDER|SWT.V_SCROLL);
		GridData gdata=new GridData(GridData.FILL_BOTH);
		gdata.grabExcessVerticalSpace=true;
		scroll.setLayoutData(gdata);
		composite=new Composite(scroll, SWT.NONE);


		composite.setLayout(new GridLayout(1, false));
		dvdData=new DVDData();
		scroll.setContent(composite);
		scroll.setMinSize(-1, 100);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);



		Composite execPanel=new Composite(parent, SWT.NONE);
		execPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		execPanel.setLayout(new GridLayout(3, false));
		Button convertButton=new Button(execPanel, SWT.NONE);
		convertButton.setText("    convert    ");
		convertButton.addSelectionListener(new StartExec());


		saveFilePath=new Text(execPanel, SWT.READ_ONLY);
		saveFilePath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button saveButton=new Button(execPanel, SWT.NONE);
		saveButton.setText("save");
		saveButton.addSelectionListener(new SaveFile());

	}

	public class StartExec implements SelectionListener{

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// An empty save path means SaveFile has not set one yet, so the click is ignored.
			if(saveFilePath.getText().length()==0){
				return;
			}
			if(titleSetComposits==null || titleSetComposits.length==0){
				return;
			}
			DVDTitleSetComposite titleSet=null;
			// Takes the first composite that reports itself selected; if none does, titleSet stays
			// null and nothing runs.
			for(int i=0;i<titleSetComposits.length;i++){
				if(titleSetComposits[i].getSlected()){
					titleSet=titleSetComposits[i];
					break;
				}
			}

			if(titleSet!=null){
			final File[]files=titleSet.getEncodingFile();
			final File export=new File(saveFilePath.getText());
			// off the SWT event thread, so the view stays responsive during the copy
			new Thread(){
				public void run(){
					exec(files, export);
				}
			}.start();

			}

		}

	}

	/**
	 * Builds the source part of a copy /b command by quoting each absolute path and joining them
	 * with +, e.g. files C:\a.vob and C:\b.vob give "C:\a.vob"+"C:\b.vob"; an empty array gives an
	 * empty string.
	 */
	public String mixCommand(File[] files){
		String ret="";
		for(int i=0;i<files.length;i++){
			ret+="\""+files[i].getAbsolutePath()+"\"";
			if(i!=files.length-1){
				ret+="+";
			}
		}

		return ret;
	}


	/**
	 * Concatenates the files into export by writing a one-line batch file and running it through
	 * cmd.exe, so this only works on Windows. The call blocks until the copy finishes, so StartExec
	 * runs it on a thread of its own.
	 */
	public void exec(File[] files,File export){
		log.info(ArrayUtils.toString(files));
		log.info(export);

		String[] command;
		File tmpFile=null;
		try {
			// With copy /b, cmd joins the + separated sources byte for byte into the quoted export
			// path.
			String msCommand="copy /b "+mixCommand(files)+" "+"\""+export+"\"";
			tmpFile=File.createTempFile("tmp", ".bat");
			// The batch file is removed when the JVM exits, not after the copy, so each conversion
			// leaves one behind until then.
			tmpFile.deleteOnExit();

			FileUtils.writeStringToFile(tmpFile, msCommand);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		command=new String[3];
		command[0]="cmd.exe";
		command[1]="/c";
		command[2]=tmpFile.getAbsolutePath();



		Runtime r=Runtime.getRuntime();

		try {
			log.info(ArrayUtils.toString(command));


			PrintStreamProcessPrinter s=new PrintStreamProcessPrinter(new PrintWriter(System.out));



			// ProcessMonitor gets the running process together with a printer over System.out, and
			// is started before waitFor blocks this thread until cmd.exe exits.
			java.lang.Process process = r.exec(command);
			ProcessMonitor monitor=new ProcessMonitor(process, s);
			monitor.startMonitor();

			try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}


		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public class SaveFile implements  	SelectionListener{

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			FileDialog dialog=new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.SAVE);
			dialog.setFilterExtensions(new String[]{ "*.avi" });
			dialog.setFilterExtensions(new String[]{ "*.vob" });
			String path=dialog.open();
			// Cancelling the dialog gives null and leaves the current save path as it is.
			if(path!=null){
				File f=new File(path);
				// If an existing file is chosen and overwriting is refused, the previous path
				// stays in the field.
				if(f.exists()){
					//ask override
					FileOverwriteControler controler=new FileOverwriteControler(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),1);
					boolean r=controler.canOverwrite(f);
					if(r==false){
						return;
					}
				}

				saveFilePath.setText(path);
			}

		}


	}

	public void openDir(String path){
		// A cancelled directory dialog passes null, and the old list is kept.
		if(path==null){
			return;
		}
		/*controls*/
		Control[]cs=composite.getChildren();
		// Disposes the widgets of the previous directory first, so opening another one replaces
		// the list instead of adding to it.
		for(int i=0;i<cs.length;i++){
			cs[i].dispose();

		}

		dvdData.open(new File(path));
		// One CheckToRadio instance is handed to every composite built in this call.
		CheckToRadio checkToRadio=new CheckToRadio();
		DVDTitleSet[] titleSets=dvdData.getTitleSets();
		log.info("titleset:"+titleSets.length);
		titleSetComposits=new DVDTitleSetComposite[titleSets.length];
		for(int i=0;i<titleSets.length;i++){
			titleSetComposits[i]=new DVDTitleSetComposite(composite, SWT.NONE, titleSets[i],checkToRadio);
			titleSetComposits[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}

		// Reserves 140 pixels of scroll height per title set, e.g. 3 title sets give a minimum of
		// 420, before packing the scrolled area.
		scroll.setMinHeight(140*titleSets.length);
		scroll.pack();
	}

	public void openDir(){
		DirectoryDialog dialog=new DirectoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		String path=dialog.open();
		openDir(path);

	}


	public void setFocus() {

	}

}

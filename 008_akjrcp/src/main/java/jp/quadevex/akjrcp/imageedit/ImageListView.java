/*
 * Shows the image files of one directory as a scrolling column of thumbnail buttons, and publishes
 * the clicked file as the workbench selection. createPartControl builds the path field, the open
 * button, the directory combo and the scrolled list, then loads a default directory. Every later
 * directory change goes through doOpen(String), which clears the cache, the combo's subdirectory
 * entries and the old buttons before rebuilding them. Clicking a thumbnail marks it, unmarks the
 * previous one, and passes a SelectFile to setSelection, which stores it and notifies every
 * registered listener. Combo navigation and file selection both resolve names against currentDir.
 */
package jp.quadevex.akjrcp.imageedit;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.quadevex.akjrcp.util.image.ImageUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;

public class ImageListView extends AbstractImageListView  {
	public static Log log = LogFactory.getLog(ImageListView.class);
	public static final String ID = ImageListView.class.getName();

	/**
	 * Directory loaded when the view is first created, under the user's home.
	 */
	private String defaultDir = System.getProperty("user.home")+"/"+"My Documents/captures/";
	/**
	 * Set only by doOpen(String); later subdirectory and file names are resolved against it.
	 */
	private String currentDir;

	private SelectAction selectAction = new SelectAction();
	/**
	 * Button currently drawn as selected; it may already be disposed because doOpen(String)
	 * disposes every button.
	 */
	private ImageButton currentButton;


	
	/**
	 * Loads the full image, scales it to the inherited thumbnailWidth and thumbnailHeight, and
	 * stores the thumbnail in the cache keyed by absolute path. The button takes its size from the
	 * thumbnail, and gets the path as image name plus the cache. The source and the local
	 * thumbnail are disposed once used.
	 */
	public ImageButton makeThumbnailButton(Composite base,File file)
	{
		Image src = new Image(null,file.getAbsolutePath());
		Image thumbnail = ImageUtils.createThumbnail(src, thumbnailWidth, thumbnailHeight);
		src.dispose();
		bufferImageCasher.putImage(thumbnail, file.getAbsolutePath());

		ImageButton bt = new ImageButton(base, SWT.NONE,  thumbnail.getBounds().width, thumbnail.getBounds().height);

		thumbnail.dispose();
		
		bt.setImageName(file.getAbsolutePath());
		bt.setBufferImageCasher(this.bufferImageCasher);
		bt.setToolTipText(file.getName());
		bt.addSelectionListener(selectAction);
		log.info(bt.getBounds());

		return bt;
	}

	/**
	 * Combo layout: index 0 reopens currentDir, index 1 goes to its parent, and index 2 onward are
	 * subdirectory names added by doOpen(String).
	 */
	public class DirectoryChange implements SelectionListener
	{

		public void widgetDefaultSelected(SelectionEvent event) {
			
		}

		public void widgetSelected(SelectionEvent e) {
		
			CCombo combo = (CCombo)e.getSource();
			
			int sel = combo.getSelectionIndex();
			if(sel>=0){
				if(sel==0){
					// current dir
					doOpen(new File(currentDir).getAbsolutePath());
				}
				else if(sel==1){
					// parent dir
					String parentDir = new File(currentDir).getParent();
					// getParent returns null at a filesystem root, so the view stays where it is.
					if(parentDir!=null){
						doOpen(parentDir);
					}
					
				}
				else{
					doOpen(new File(currentDir,combo.getItem(combo.getSelectionIndex())).getAbsolutePath());
				}
			}
			
			// Moves focus off the read-only combo and back to the thumbnail list.
			scrollComposite.setFocus();

		}
		
	}
	public class SelectAction implements SelectionListener
	{

		public void widgetDefaultSelected(SelectionEvent e) {
			
		}

		public void widgetSelected(SelectionEvent e) {
			// The previous button is skipped once a reopen has disposed it.
			if(currentButton!=null && !currentButton.isDisposed())
				{
				currentButton.setSelected(false);
				currentButton.redraw();
				}
			ImageButton bt = (ImageButton)e.getSource();
			bt.setSelected(true);
			bt.redraw();
			currentButton = bt;
			
			// Rebuilds the file from the tooltip, which makeThumbnailButton sets to the bare file
			// name, so the two must stay in step.
			File file = new File(currentDir,bt.getToolTipText());
			setSelection(new SelectFile(file));
			}
		
	}

	public class OpenAction implements SelectionListener
	{

		public void widgetDefaultSelected(SelectionEvent event) {
			
		}

		public void widgetSelected(SelectionEvent event) {
			doOpen();
		}
	}

	/**
	 * Opens a directory chooser; open returns null on cancel, and then the view is left unchanged.
	 */
	public void doOpen()
	{
		DirectoryDialog fdlg = new DirectoryDialog(this.getSite()
				.getShell());
		
		String dir = fdlg.open();
		if(dir!=null){
			doOpen(dir);
		}
		
	}

	private String[] supprtedExtensions = new String[]{"png","jpg","gif","bmp"};
	/**
	 * Case-insensitive suffix match: "shot.PNG" passes, while "shot.jpeg" fails because only "jpg"
	 * is listed.
	 */
	private boolean isSupportedImage(String name)
	{
		for(int i=0;i<supprtedExtensions.length;i++){
			if(name.toLowerCase().endsWith("."+supprtedExtensions[i])){
				return true;
			}
		}
		return false;
	}

	public void doOpen(String dir)
	{
		log.info("open:"+dir);
		
		// currentDir must be set before the rebuild, because later clicks and combo choices
		// resolve against it.
		currentDir = dir;
		directoryText.setText(dir);
		bufferImageCasher.clear();
		// Keeps the two fixed entries; remove takes an inclusive range, so with 5 items it drops
		// indexes 2 to 4.
		if(directorySelect.getItemCount()>2)
			directorySelect.remove(2,directorySelect.getItemCount()-1);

		Control ch[] = imageList.getChildren();
		System.out.println(ch.length);
		// Disposes every old thumbnail button before the new ones are added.
		for(int i=0;i<ch.length;i++)
			ch[i].dispose();
		
		imageList.update();
		
		int index  = 0;

		File baseDir = new File(dir);

		// listFiles returns null for a missing or unreadable directory.
		File list [] = baseDir.listFiles();
		// missing or unreadable directory
		if(list==null)
			list = new File[0];
		for(int i=0;i<list.length;i++)
		{
			// Subdirectories are appended to the combo in listFiles order, which is unspecified.
			if(list[i].isDirectory()){
				directorySelect.add(list[i].getName());
			}
			else if(isSupportedImage(list[i].getName())){
				// A file that throws while loading is skipped, and index counts only buttons
				// actually created.
				try{
				log.info(list[i]);
				makeThumbnailButton(imageList,list[i]);
				index++;
				imageList.pack();
				imageList.update();
				log.info("index="+index);
				}catch(Exception e){}
			}
		}
		imageList.layout();
	}
	
	public void createPartControl(Composite parent)
	{
		// Registers this view as the site's selection provider so that setSelection reaches
		// workbench listeners.
		getSite().setSelectionProvider(this);
		parent.setLayout(new GridLayout(1,false));
		

		directoryText = new Text(parent,SWT.READ_ONLY);
		directoryText.setText("");
		GridData dirgd = new GridData(GridData.FILL_HORIZONTAL);
		directoryText.setLayoutData(dirgd);
		Button browse = new Button(parent,SWT.NONE);
		browse.setText("open");
		browse.addSelectionListener(new OpenAction());

		// Items 0 and 1 are the fixed entries that DirectoryChange handles by index.
		directorySelect = new CCombo(parent,SWT.READ_ONLY);
		directorySelect.add("");
		directorySelect.add("open parent");
		directorySelect.addSelectionListener(new DirectoryChange());

		scrollComposite = new ScrolledComposite(parent,SWT.V_SCROLL);
		scrollComposite.getVerticalBar().setIncrement(10);
		scrollComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		imageList = new Composite(scrollComposite, SWT.NONE);
		imageList.setLayout(new GridLayout(1,false));

		// Must run after every widget above exists, since doOpen(String) writes to all of them.
		this.doOpen(defaultDir);

		// The content of a ScrolledComposite needs an explicit size, here its preferred size after
		// loading.
		imageList.setSize(imageList.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrollComposite.setContent(imageList);

			
	}

	public class SelectFile implements ISelection
	{
		private File file;
		
		public SelectFile(File file)
		{
			this.file = file;
		}
		
		/**
		 * Always false, because every SelectFile holds a file.
		 */
		public boolean isEmpty() {
			return false;
		}
		
		
		public File getFile()
		{
			return this.file;
		}
		public void setFile(File f)
		{
			this.file = f;
		}
	}
	
	public void setFocus()
	{
		scrollComposite.setFocus();
	}
	List listeners = new ArrayList();
	/**
	 * Null until the first thumbnail is clicked.
	 */
	ISelection current;
	private Text directoryText;
	private Composite imageList;
	private CCombo directorySelect;
	private ScrolledComposite scrollComposite;
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	public ISelection getSelection() {
		return current;
	}


	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	
	public void setSelection(ISelection selection) {
		log.info("setSelection");
		{
			this.current = selection;
			// Listeners are called in registration order, on the calling thread.
			Iterator iter = listeners.listIterator();
			SelectionChangedEvent event = new SelectionChangedEvent(this,selection);
			while(iter.hasNext()) {
				ISelectionChangedListener listener = (ISelectionChangedListener)iter.next();
				listener.selectionChanged(event);
			}					
		}

	}

	private BufferImageCasher bufferImageCasher = new BufferImageCasher();
}

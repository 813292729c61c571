/*
 * Eclipse view that lists the subdirectories of a current directory in a combo and shows its png,
 * jpg, gif and bmp files as clickable thumbnail canvases inside a vertically scrolling composite.
 * doOpen(String) rebuilds everything for a path: it sets the directory text, clears
 * bufferImageCasher, trims the combo to its two fixed entries, disposes the old buttons and
 * creates new ones. Each thumbnail is stored in bufferImageCasher under the file's absolute path,
 * and each button fetches it again from there when it paints. A mouse-down on a button reaches
 * SelectAction, which moves the highlight and publishes a SelectFile to the view's selection
 * listeners. createPartControl must build the widgets before any doOpen call, since doOpen writes
 * to them.
 */
package jp.quadevex.akjrcp.imageedit;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class ImageListView extends ViewPart implements ISelectionProvider {
	/**
	 * Handles the directory combo. Index 0 is the empty entry and reopens currentDir, which
	 * refreshes it. Index 1 is "open parent". Every later item is a subdirectory name resolved
	 * against currentDir, so "b" under "/a" opens "/a/b".
	 */
	public class DirectoryChange implements SelectionListener {
  
		public DirectoryChange() {
			super();
		}

		public void widgetDefaultSelected(SelectionEvent e) {

		}

		public void widgetSelected(SelectionEvent e) {
			CCombo combo = (CCombo) e.getSource();
			int index = combo.getSelectionIndex();
			if (index >= 0) {
			if (index==0){
				doOpen(new File(currentDir).getAbsolutePath());
				
			}else if (index==1){
				// getParent returns null at a filesystem root, which is not opened.
				String parent = new File(currentDir).getParent();
				if (parent != null){
					doOpen(parent);
				}
			}else{
				doOpen(new File(currentDir,combo.getItem(combo.getSelectionIndex())).getAbsolutePath());
			}
			}
			// Focus goes back to the thumbnail area after any combo choice.
			scrollComposite.setFocus();
		}

	}
	/**
	 * Moves the selection border from the previous button to the clicked one, then publishes the
	 * clicked file as the view's selection.
	 */
	public class SelectAction implements SelectionListener {


		public SelectAction() {
			super();
		}

		public void widgetDefaultSelected(SelectionEvent e) {



		}

		public void widgetSelected(SelectionEvent e) {
			// doOpen disposes every button, so after a directory change currentButton can point to
			// a disposed widget.
			if (currentButton!=null&&!currentButton.isDisposed()){
				currentButton.setSelected(false);
				currentButton.redraw();
			}
			ImageButton bt = (ImageButton) e.getSource();
			bt.setSelected(true);
			bt.redraw();
			currentButton = bt;
			// The tooltip holds only the file name, set in makeThumbnailButton, so it is resolved
			// against currentDir.
			File file = new File(currentDir,bt.getToolTipText());
			setSelection(new SelectFile(file));

		}
	}
	public class OpenAction implements SelectionListener {
		public OpenAction() {
			super();
		}
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			doOpen();

		}

	}
	/**
	 * Renders img onto a fresh thumbnailWidth x thumbnailHeight white image. An image that fits is
	 * centred at natural size: 100x50 is drawn at (10,5). A larger image is scaled by the tighter
	 * ratio: for 240x60, 240/120=2 beats 60/60=1, so ratio=0.5, giving 120x30 drawn at (0,15).
	 */
	public static Image createThumbnail(Image img) {
		Image retImage = new Image(null, thumbnailWidth,
				thumbnailHeight);
		GC gc = new GC(retImage);
		gc.setBackground(new Color(null, 255, 255, 255));
		gc.fillRectangle(0, 0, retImage.getBounds().width,
				retImage.getBounds().height);
		if (img.getBounds().width <= retImage.getBounds().width
				&& img.getBounds().height <= retImage.getBounds().height) {
			int cx = (retImage.getBounds().width - img.getBounds().width) / 2;
			int cy = (retImage.getBounds().height - img.getBounds().height) / 2;
			gc.drawImage(img, 0, 0, img.getBounds().width, img.getBounds().height,
					cx, cy, img.getBounds().width, img.getBounds().height);
		} else {
			// scale down to fit, keeping the aspect ratio, and center it
			int overw = img.getBounds().width - retImage.getBounds().width;
			int overh = img.getBounds().height - retImage.getBounds().height;
			double ratio = 0.0;
			// Overflow is compared in proportion to the thumbnail size, so the scaled image fits
			// on both sides.
			if ((double) img.getBounds().width / retImage.getBounds().width > (double) img
					.getBounds().height / retImage.getBounds().height) {
				ratio = (double) retImage.getBounds().width
						/ img.getBounds().width;
			} else {
				ratio = (double) retImage.getBounds().height
						/ img.getBounds().height;
			}
			int dw = (int) (img.getBounds().width * ratio);
			int dh = (int) (img.getBounds().height * ratio);
			int cx = (retImage.getBounds().width - dw) / 2;
			int cy = (retImage.getBounds().height - dh) / 2;
			gc.drawImage(img, 0, 0, img.getBounds().width, img.getBounds().height,
					cx, cy, dw, dh);
		}
		
		gc.dispose();
		return retImage;
	}

	public static Log log = LogFactory.getLog(ImageListView.class);
	
	/**
	 * Loading the file can throw for unreadable images; doOpen catches that and skips the file.
	 * The button keeps only the thumbnail size and the absolute-path key, and reads the pixels
	 * from bufferImageCasher when painting.
	 */
	public ImageButton makeThumbnailButton(Composite parent,
			File file) {
		Image base = new Image(null, file.getAbsolutePath());
		Image thumb = createThumbnail(base);
		base.dispose();
		bufferImageCasher.putImage(thumb,file.getAbsolutePath());
		ImageButton bt = new ImageButton(this,
				parent, SWT.NONE, thumb.getBounds().width,
				thumb.getBounds().height);
		// The button was already sized from thumb above, so thumb is disposed here.
		thumb.dispose();
		
		
		bt.setImageName(file.getAbsolutePath());
		
		bt.setToolTipText(file.getName());
		
		bt.addSelectionListener(selectAction);
		log.info(bt.getBounds());

		return bt;
	}
	private  BufferImageCasher bufferImageCasher = new BufferImageCasher();

	/**
	 * Canvas sized to one thumbnail. It paints the cached image plus a dark gray border that is 6
	 * px wide when selected and 1 px otherwise. It turns a mouse-down into a SelectionEvent for
	 * each registered listener.
	 */
	public static class ImageButton extends Canvas implements PaintListener,
			MouseListener {
		String imageName;

		int imageWidth, imageHeight;

		private boolean selected;

		private List selectionListeners;
		public void addSelectionListener(SelectionListener listener) {
			synchronized (this) {
				selectionListeners.add(listener);
			}
		}
		public void removeSelectionListener(SelectionListener listener) {
			synchronized (this) {
				selectionListeners.remove(listener);
			}
		}
		public ImageButton(ImageListView imageListView,Composite parent, int style, int width, int height) {
			super(parent, style);
			this.imageListView = imageListView;
			selectionListeners = new ArrayList();
			addPaintListener(this);
			this.imageWidth = width;
			this.imageHeight = height;
			setSize(width, height);
			addMouseListener(this);
		}

		public void paintControl(PaintEvent e) {
			// The image returned by the cache is disposed right after drawing.
			Image image = imageListView.bufferImageCasher.getImage(imageName);
			if (image!=null){
			e.gc.drawImage(image, 0, 0);
			image.dispose();
			}
			e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			if (selected) {
				e.gc.setLineWidth(6);
			} else {
				e.gc.setLineWidth(1);
			}
			// The border is inset by one pixel so that its right and bottom edges fall inside the
			// client area.
			e.gc.drawRectangle(0, 0, getClientArea().width - 1,
					getClientArea().height - 1);
 
		}
		/**
		 * Hints are ignored, so layouts always give the button exactly the thumbnail size.
		 */
		public Point computeSize(int wHint, int hHint, boolean changed) {
			return new Point(imageWidth, imageHeight);
		}

		public String getImageName() {
			return imageName;
		}

		public void setImageName(String imageName) {
			this.imageName = imageName;

		}

		public void mouseDoubleClick(MouseEvent e) {

		}

		public void mouseDown(MouseEvent e) {
			Iterator iterator = selectionListeners.iterator();
			while (iterator.hasNext()) {
			SelectionListener listener = (SelectionListener) iterator.next();
			// SelectionEvent needs a backing Event. Setting widget makes getSource() return this
			// button in SelectAction.
			Event ev = new Event();
			ev.widget = this;
			SelectionEvent event = new SelectionEvent(ev);
			listener.widgetSelected(event);
			}
			log.info("mousedown");
			setFocus();

		}

		public void mouseUp(MouseEvent e) {

		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		final ImageListView imageListView;
	}

	public  void doOpen() {

		DirectoryDialog dialog = new DirectoryDialog(this
				.getSite().getShell());
		// open() returns null when the dialog is cancelled, and then nothing is reopened.
		String path = dialog.open();
		if (path != null) {
			doOpen(path);
		}

	}
	private String[] supprtedExtensions = {"png","jpg","gif","bmp"};
	/**
	 * Case-insensitive suffix match with the dot included, so "Shot.PNG" matches, while a file
	 * named just "png" does not.
	 */
	private boolean isSupportedImage(String name){
		for (int i = 0; i < supprtedExtensions.length; i++) {
			if (name.toLowerCase().endsWith("."+supprtedExtensions[i])){
				return true;
			}
		}
		return false;
	}
	public  void doOpen(String path) {
		log.info("open:"+path);
		currentDir = path;
		directoryText.setText(path);
		
		bufferImageCasher.clear();
		// Keeps the fixed entries at indexes 0 and 1 and removes items 2 through count-1, the
		// subdirectories of the previous directory.
		if (directorySelect.getItemCount()>2){
			directorySelect.remove(2,directorySelect.getItemCount()-1);
		}
		org.eclipse.swt.widgets.Control[] controls = imageList.getChildren();
		System.out.println(controls.length);
		for (int i = 0; i < controls.length; i++) {
			controls[i].dispose(); 
		} 
		imageList.update(); 
		int index = 0;
		File dir = new File(path);
		File[] list = dir.listFiles(); 
		if (list == null) {
			// missing or unreadable directory
			list = new File[0];
		}
		// Directories go to the combo. Files are kept only when their extension is supported; the
		// rest are ignored.
		for (int i = 0;  i < list.length; i++) {
			
			if (list[i].isDirectory()){
				directorySelect.add(list[i].getName());
			}else {
				if (isSupportedImage(list[i].getName())){
					try{
				log.info(list[i]);
				// If loading fails, the exception is swallowed, so that file gets no button and
				// index is not incremented.
				makeThumbnailButton(imageList, list[i]);
				index++;
			// imageList is packed after each button so its size grows as thumbnails are added.
			imageList.pack();
			imageList.update();
			log.info("index="+index);
			}catch(Exception e){}
		}
		}
		}
		imageList.layout();
	}
	/**
	 * Registers the view as the site's selection provider and builds the path text, the open
	 * button, the combo and the scroll area. imageList must exist before doOpen(defaultDir) fills
	 * it. Its size is computed only after that fill, and then it is set as the scrolled content.
	 */
	public void createPartControl(Composite root) {
		getSite().setSelectionProvider(this);
		root.setLayout(new GridLayout(1, false));
		directoryText = new org.eclipse.swt.widgets.Text(root,
				SWT.READ_ONLY);
		directoryText.setText("");
		GridData data1 = new GridData(GridData.FILL_HORIZONTAL);
		directoryText.setLayoutData(data1);
		Button browse = new Button(root, SWT.NONE);
		browse.setText("open");
		browse.addSelectionListener(new OpenAction());
		
		directorySelect = new CCombo(root,SWT.READ_ONLY);
		// Two fixed entries whose positions DirectoryChange relies on: index 0 is refresh and
		// index 1 is the parent.
		directorySelect.add("");
		directorySelect.add("open parent");
		directorySelect.addSelectionListener(new DirectoryChange());
		scrollComposite = new ScrolledComposite(root,SWT.V_SCROLL);
		scrollComposite.getVerticalBar().setIncrement(10);
		
		scrollComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		 
		imageList = new Composite(scrollComposite, SWT.NONE );
		
		imageList.setLayout(new GridLayout(1, false));
		doOpen(defaultDir);
		
		// A plain ScrolledComposite does not size its content, so the size is set explicitly from
		// the filled list.
		imageList.setSize(imageList.computeSize(-1, -1) );
		scrollComposite.setContent(imageList);

	}
	/**
	 * Selection holding a single file. isEmpty always reports false, even when file is null.
	 */
	public class SelectFile implements ISelection {
		private File file;

		public SelectFile(File file) {
			super();
			this.file = file;
		}

		public boolean isEmpty() {
			return false;
		}

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}
	}

	public void setFocus() {
		scrollComposite.setFocus();
	}
	List listeners = new ArrayList();
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	ISelection current;

	public ISelection getSelection() {
		return current;
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Stores the selection, then sends one shared event to each listener in registration order.
	 */
	public void setSelection(ISelection selection) {
		log.info("setSelection");
		current = selection;
		Iterator iterator = listeners.listIterator();
		SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
		while (iterator.hasNext()){
		ISelectionChangedListener listener = (ISelectionChangedListener) iterator.next();
		listener.selectionChanged(event);
		}
	}
	
	/**
	 * Starting directory that is opened when the part control is created. It is built from the
	 * user.home property.
	 */
	private String defaultDir = System.getProperty("user.home")+"/"+"My Documents/captures/";
	
	public final static String ID = ImageListView.class.getName();
	private Text directoryText;

	private Composite imageList; 

	private String currentDir;

	private SelectAction selectAction = new SelectAction();

	/**
	 * Button that currently shows the thick selection border, or null before the first click.
	 */
	private ImageButton currentButton;

	/**
	 * Every thumbnail from createThumbnail is exactly this size, so every button is 120x60.
	 */
	private static int thumbnailWidth = 120;
	private static int thumbnailHeight = 60;
	private CCombo directorySelect;
	private ScrolledComposite scrollComposite;
}

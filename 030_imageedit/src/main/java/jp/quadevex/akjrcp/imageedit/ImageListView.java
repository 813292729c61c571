/*
 * Shows the PNG files of one directory as a scrolling column of thumbnail buttons and publishes
 * the clicked file as the workbench selection. createPartControl builds the path text, open
 * button, directory combo and scroll area, then calls doOpen on the default directory. doOpen
 * rebuilds everything for a path: it fills the combo with subdirectories and creates one
 * ImageButton per PNG through makeThumbnailButton, which scales the image with createThumbnail and
 * stores it in bufferImageCasher under the file's absolute path. Each button paints by looking its
 * name up in that cache. A click goes through SelectAction into setSelection, which notifies the
 * registered ISelectionChangedListeners with a SelectFile.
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

public class ImageListView extends ViewPart implements ISelectionProvider{
	public static Log log = LogFactory.getLog(ImageListView.class);
	public static final String ID = ImageListView.class.getName();
	/**
	 * Every thumbnail is created at this 120x60 size, and buttons take their size from the
	 * thumbnail, so all buttons match.
	 */
	private static int thumbnailWidth = 120;
	private static int thumbnailHeight = 60;

	/**
	 * A canvas that draws its thumbnail from the owning view's cache, keyed by imageName, and
	 * turns a mouse press into a SelectionEvent for each registered listener.
	 */
	public static class ImageButton extends Canvas implements PaintListener, MouseListener{
		String imageName;
		int imageWidth, imageHeight;
		private boolean selected;
		private List selectionListeners;
		final ImageListView listView;
		public void addSelectionListener(SelectionListener listener){
			synchronized(this){
				selectionListeners.add(listener);
			}
		}
		public void removeSelectionListener(SelectionListener listener){
			synchronized(this){
				selectionListeners.remove(listener);
			}
		}
		/**
		 * Both the size set here and computeSize use width x height, so layouts give the button
		 * exactly the thumbnail's size whatever hints they pass.
		 */
		public ImageButton(ImageListView view,Composite parent, int style, int width, int height) {
			super(parent, style);
			listView = view;
			selectionListeners =new ArrayList();
			this.addPaintListener(this);
			imageWidth = width;
			imageHeight = height;
			setSize(width, height);
			this.addMouseListener(this);
		}

		/**
		 * The image is fetched from the cache on every paint; when none is found under imageName,
		 * only the border is drawn.
		 */
		public void paintControl(PaintEvent e) {
			Image image = listView.bufferImageCasher.getImage(imageName);
			if (image != null){
				e.gc.drawImage(image,0,0);
				image.dispose();
			}
			Color border = new Color(null,128,128,128);
			e.gc.setForeground(border);
			// A selected button gets a 6 px border and others 1 px; the Color is created and
			// disposed within each paint.
			if (selected){
				e.gc.setLineWidth(6);	
			}else{
				e.gc.setLineWidth(1);	
			}
			// The width and height are reduced by one because a drawn rectangle of width w covers
			// w+1 pixels, so the right and bottom edges stay inside the client area.
			e.gc.drawRectangle(0,0,getClientArea().width-1,getClientArea().height-1);
			border.dispose();
		}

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

		/**
		 * Each listener gets its own event whose widget is this button, so SelectAction's
		 * getSource() returns the button.
		 */
		public void mouseDown(MouseEvent e) {
			Iterator iterator = selectionListeners.iterator();
			while(iterator.hasNext()){
				SelectionListener listener = (SelectionListener) iterator.next();
				Event ev = new Event();
				ev.widget = this;
				SelectionEvent event = new SelectionEvent(ev);
				listener.widgetSelected(event);
			}
			log.info("mousedown");
			this.setFocus();
		}

		public void mouseUp(MouseEvent e) {
			
		}
		public boolean isSelected() {
			return selected;
		}
		/**
		 * Only the flag changes; the caller must redraw for the border to update, as SelectAction
		 * does.
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}
	/**
	 * Returns a new 120x60 image with a white background, which the caller owns. An image that
	 * fits in both dimensions is drawn unscaled and centred, e.g. 100x40 lands at cx=10, cy=10.
	 */
	public static Image createThumbnail(Image img){
		Image retImage = new Image(null,thumbnailWidth,thumbnailHeight);
		GC gc = new GC(retImage);
		gc.setBackground(new Color(null,255,255,255));
		gc.fillRectangle(0,0,retImage.getBounds().width,retImage.getBounds().height);
		if (img.getBounds().width <= retImage.getBounds().width && img.getBounds().height <= retImage.getBounds().height) {
			int cx = (retImage.getBounds().width - img.getBounds().width) /2;
			int cy = (retImage.getBounds().height - img.getBounds().height) / 2;
			gc.drawImage(img, 0, 0, img.getBounds().width ,img.getBounds().height,cx,cy,img.getBounds().width,img.getBounds().height);
		}
		else{
			int overw = img.getBounds().width - retImage.getBounds().width;
			int overh = img.getBounds().height - retImage.getBounds().height;
			double ratio = 0.0;
			// Otherwise it is scaled by the side that needs the smaller ratio, keeping the aspect
			// ratio. For a 240x60 image, overw=120, overh=0 and ratio=0.5, so it is drawn at
			// 120x30 with cx=0 and cy=15.
			if ((double)retImage.getBounds().width / (double)img.getBounds().width < (double)retImage.getBounds().height / (double)img.getBounds().height) {
				ratio = (double)retImage.getBounds().width / (double)img.getBounds().width;
			}
			else{
				ratio = (double)retImage.getBounds().height / (double)img.getBounds().height;
			}
			// The casts truncate, so the drawn size can fall short of the box by a pixel and the
			// centring offset absorbs the difference.
			int dw = (int)((double)img.getBounds().width * ratio);
			int dh = (int) ((double)img.getBounds().height * ratio);
			int cx = (retImage.getBounds().width - dw) /2;
			int cy = (retImage.getBounds().height - dh) / 2;
			gc.drawImage(img, 0, 0, img.getBounds().width ,img.getBounds().height,cx,cy,dw,dh);
		}
		gc.dispose();
		return retImage;
	}
	/**
	 * The cache key and imageName are the same absolute path, which is how paintControl finds this
	 * thumbnail. An unreadable file makes the Image constructor throw, which doOpen catches per
	 * file.
	 */
	public ImageButton makeThumbnailButton(Composite parent, File file){
		Image base = new Image(null,file.getAbsolutePath());
		Image thumb = createThumbnail(base);
		base.dispose();
		bufferImageCasher.putImage(thumb,file.getAbsolutePath());
		ImageButton bt = new ImageButton(this, parent,SWT.NONE,thumb.getBounds().width,thumb.getBounds().height);
		thumb.dispose();
		bt.setImageName(file.getAbsolutePath());
		// The tooltip holds the bare file name, and SelectAction later rebuilds the File from
		// currentDir plus this text.
		bt.setToolTipText(file.getName());
		bt.addSelectionListener(selectAction);
		log.info(bt.getBounds());
		return bt;
	}
	private String defaultDir = System.getProperty("user.home") + "/"+"My Documents/captures/";
	private String currentDir ;
	private BufferImageCasher bufferImageCasher = new BufferImageCasher();
	/**
	 * Combo index 0 (the empty entry) reopens currentDir, index 1 moves to the parent unless
	 * getParent is null at a root, and higher indexes are subdirectory names, e.g. currentDir /a/b
	 * and item "c" opens /a/b/c.
	 */
	public class DirectoryChange implements SelectionListener{
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			CCombo combo = (CCombo)e.getSource();
			int index = combo.getSelectionIndex();
			if (index >=0){
				if (index == 0){
					doOpen(new File(currentDir).getAbsolutePath());
				}else if (index == 1){
					String parent = new File(currentDir).getParent();
					if (parent != null){
						doOpen(parent);
					}
				}else{
					doOpen(new File(currentDir,combo.getItem(combo.getSelectionIndex())).getAbsolutePath());
				}	
			}
			scrollComposite.setFocus();
		}
	}
	/**
	 * Keeps at most one button marked: the previous one is cleared and redrawn, then the clicked
	 * one is marked and its file is published.
	 */
	public class SelectAction implements SelectionListener{
		public void widgetDefaultSelected(SelectionEvent e) {
		}
		public void widgetSelected(SelectionEvent e) {
			if (currentButton != null && !currentButton.isDisposed()){
				currentButton.setSelected(false);
				currentButton.redraw();
			}
			ImageButton bt = (ImageButton)e.getSource();
			bt.setSelected(true);
			bt.redraw();
			currentButton = bt;
			File file = new File(currentDir,bt.getToolTipText());
			ImageListView.this.setSelection(new SelectFile(file));
		}
	}
	private SelectAction selectAction = new SelectAction();
	/**
	 * This can point to a button disposed by a later doOpen, which is why SelectAction checks
	 * isDisposed before touching it.
	 */
	private ImageButton currentButton;
	public class OpenAction implements SelectionListener{
		public void widgetDefaultSelected(SelectionEvent e) {
		}
		public void widgetSelected(SelectionEvent e) {
			doOpen();	
		}
	}
	/**
	 * A cancelled dialog returns null, and nothing changes.
	 */
	public void doOpen(){
		DirectoryDialog dialog = new DirectoryDialog(getSite().getShell());
		String path = dialog.open();
		if (path != null){
			doOpen(path);
		}
	}
	/**
	 * Needs the widgets from createPartControl. The order is: record the path, clear the cache,
	 * trim the combo back to its two fixed entries, dispose the old buttons, then list the
	 * directory, sending subdirectories to the combo and case-insensitive .png files to buttons.
	 */
	public void doOpen(String path){
		log.info("open:"+path);
		currentDir = path;
		directoryText.setText(path);
		bufferImageCasher.clear();
		if (directorySelect.getItemCount() > 2 ){
			// The range is inclusive: items ["", "open parent", "x", "y"] give remove(2,3), which
			// leaves only the first two.
			directorySelect.remove(2,directorySelect.getItemCount()-1);
		}
		Control[] controls = imageList.getChildren();
		System.out.println(controls.length);
		for (int i = 0; i < controls.length; i++) {
			controls[i].dispose();
		}
		imageList.update();
	
		int index = 0;
		File dir = new File(path);
		File[] list = dir.listFiles();
		// listFiles returns null when the directory does not exist or cannot be read
		if (list != null){
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()){
					directorySelect.add(list[i].getName());
				}
				else{
					if (list[i].getName().toLowerCase().endsWith(".png")){
						// A failure on one file skips just that file; index counts only the
						// buttons actually created.
						try{
						log.info(list[i]);
						makeThumbnailButton(imageList,list[i]);
						index++;
						// Packing after each button lets imageList grow to its preferred size, so
						// the scrolled area keeps covering every thumbnail.
						imageList.pack();
						imageList.update();
						log.info("index="+index);
						}catch(Exception e){}
					}
				}
			}
		}
		imageList.layout();
	}

	public ImageListView() {
	}
	private Text directoryText;
	private Composite imageList;
	private CCombo directorySelect;
	private ScrolledComposite scrollComposite;
	/**
	 * The view registers itself as the site's selection provider before building anything.
	 * imageList is sized to its preferred size (-1 is SWT.DEFAULT) after the first doOpen and is
	 * only then set as the scroll content.
	 */
	public void createPartControl(Composite root) {
		getSite().setSelectionProvider(this);
		GridLayout gridLayout = new GridLayout(1,false);
		root.setLayout(gridLayout);
		directoryText = new Text(root, SWT.READ_ONLY);
		directoryText.setText("");
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		directoryText.setLayoutData(textData);

		Button browse = new Button(root, SWT.NULL);
		browse.setText("open");
		browse.addSelectionListener(new OpenAction());
		directorySelect = new CCombo(root,SWT.READ_ONLY);
		directorySelect.add("");
		directorySelect.add("open parent");
		directorySelect.addSelectionListener(new DirectoryChange());
		scrollComposite = new ScrolledComposite(root,SWT.V_SCROLL);
		scrollComposite.getVerticalBar().setIncrement(10);
		scrollComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		imageList = new Composite(scrollComposite,SWT.NONE);
		imageList.setLayout(new GridLayout(1,false));
		doOpen(defaultDir);
		imageList.setSize(imageList.computeSize(-1, -1));
		scrollComposite.setContent(imageList);
	}
	/**
	 * Wraps a single File; isEmpty is always false, so listeners always receive a file.
	 */
	public class SelectFile implements ISelection{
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
		this.scrollComposite.setFocus();
	}
	List listeners = new ArrayList();
	ISelection current;
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	public ISelection getSelection() {
		return current;
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The selection is stored and then every registered listener is called in registration order
	 * with one shared event, including when the same button is clicked again.
	 */
	public void setSelection(ISelection selection) {
		log.info("setSelection");
		current = selection;
		Iterator iterator = listeners.listIterator();
		SelectionChangedEvent event = new SelectionChangedEvent(this,selection);
		while(iterator.hasNext()){
			ISelectionChangedListener listener = (ISelectionChangedListener) iterator.next();
			listener.selectionChanged(event);
		}
	}
}

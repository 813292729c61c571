/*
 * Shows an image chosen in the image list view, lets the user place red ovals and lines on it, and
 * saves the picture as a numbered PNG. When a file is selected, selectionChanged and openImage
 * load it into ImageFigure. A double-click on the canvas adds a figure or moves the clip
 * rectangle, and the shared FigureMover selects, drags, resizes or deletes figures. On save,
 * SaveClip has drawFiguresToGraphics2D render the image and figures through AWT, and nextFile
 * picks an unused name. Every handler uses widgets and figures that exist only after
 * createPartControl has run.
 */
package jp.quadevex.akjrcp.imageedit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.imageedit.figures.LineFigure;
import jp.quadevex.akjrcp.imageedit.figures.OvalFigure;
import jp.quadevex.akjrcp.imageedit.figures.RectangleFigure;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FocusBorder;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

public class ImageEditView extends ViewPart implements ISelectionListener{
	public static Log log = LogFactory.getLog(ImageEditView.class);
	public static final String ID = ImageEditView.class.getName();
	
	private ScrolledComposite sc;
	private ImageFigure imageFigure;
	private RectangleFigure clip;
	private FigureCanvas canvas;
	private Text baseName;
	private Spinner counter;
	/**
	 * One listener instance is shared by the clip and every placed figure, so only one figure at a
	 * time is current.
	 */
	public FigureMover figureMover = new FigureMover(this);
	private Button ovalButton;
	private Button lineButton;
	private Panel figurePanel;
	private CCombo imagePersent;
	private Button selectButton;

	/**
	 * Draws the SWT image scaled by zoom and owns that image: setImage disposes the previous one.
	 */
	public static class ImageFigure extends Figure{
		private Image image;
		private double zoom;
		final ImageEditView editView;
		public ImageFigure(ImageEditView view, Image image) {
			editView = view;
			zoom = 1.0;
			setImage(image);
			setSize(100,100);
			setBorder(new LineBorder());
		}

		/**
		 * Size is the image size times zoom, truncated; for example 801x600 at 0.25 gives 200x150.
		 * With no image it is 0x0.
		 */
		public Dimension getPreferredSize(int whint, int hhint) {
			if(image == null){
				return new Dimension(0,0);
			}
			if(zoom ==1.0){
				return new Dimension(image.getBounds().width,image.getBounds().height);
			}else{
				int w = (int)(image.getBounds().width * zoom);
				int h = (int)(image.getBounds().height* zoom);
				log.info("imageFigure:" + w + "," + h);
				return new Dimension(w,h);
			}
		}
		public void paintFigure(Graphics g) {
			if(image != null){
				if(zoom == 1.0){
					g.drawImage(image, 0,0);
				}else{
					int w = (int)(image.getBounds().width * zoom);
					int h = (int)(image.getBounds().height * zoom);
					// The whole source image is stretched into the w by h box at the origin.
					g.drawImage(image,
								0, 0, image.getBounds().width, image.getBounds().height,
								0, 0, w, h
							);
				}
			}
		}
		public Image getImage() {
			return image;
		}
	
		public void setImage(Image image) {
			if(this.image != null){
				this.image.dispose();
			}
			this.image = image;
			// The figure is resized to the new image, and a null image shrinks it to 0x0.
			setSize(getPreferredSize());
			repaint();
		}

		public double getZoom() {
			return zoom;
		}

		/**
		 * Only stores the factor; the caller must resize and redraw afterwards, as PersetnChange
		 * does.
		 */
		public void setZoom(double zoom) {
			this.zoom = zoom;
		}
	}
	
	/**
	 * On a press, isResizeBox decides whether the drag resizes; resize then receives the pointer
	 * delta.
	 */
	public  interface ResizableFigure{
	
		public abstract boolean isResizeBox(Point p);

		public abstract void resize(int x, int y);
	
	}
	
	
	/**
	 * A press selects a figure and records the point, a drag moves or resizes it by the delta, and
	 * a release stops motion but keeps the selection for Delete.
	 */
	static public class FigureMover extends MouseMotionListener.Stub implements org.eclipse.draw2d.MouseListener{
		private Figure currentFigure;
		private Point lastPoint;
		boolean resize;
		final ImageEditView editView;
		public FigureMover(ImageEditView view){
			editView = view;
		}
		/**
		 * lastPoint is updated on every call, so each step applies only the new delta; for example
		 * last (10,10) and new (14,7) give a shift of (4,-3).
		 */
		public void move(int x, int y) {
			if(currentFigure == null)return;
			if(lastPoint == null)return;
			Point newPoint = new Point(x,y);
			Dimension delta = newPoint.getDifference(lastPoint);
			lastPoint = newPoint;
			if(resize){
				ResizableFigure f = (ResizableFigure)currentFigure;
				f.resize(delta.width, delta.height);
			}else {
				currentFigure.setBounds(currentFigure.getBounds().getTranslated(delta.width,delta.height)); 
			}
		}
		/**
		 * Only OvalFigure and LineFigure instances are removed; any other current figure, such as
		 * the clip rectangle, stays.
		 */
		public void deleteFigure() {
			log.info(currentFigure);
			if(currentFigure == null)return;
			log.info("delete");
			if(currentFigure instanceof OvalFigure){
				currentFigure.erase();
				// currentFigure is cleared, so a second Delete does not reach a figure that was
				// already removed.
				currentFigure.getParent().remove(currentFigure);
				currentFigure = null;
			}else if(currentFigure instanceof LineFigure){
				currentFigure.erase();
				currentFigure.getParent().remove(currentFigure);
				currentFigure = null;
			}
		}
		/**
		 * Fed by canvas mouse moves while a button or modifier is held, and acts only when the
		 * point lies outside the current figure; moves inside are left to mouseDragged.
		 */
		public void moveOutSide(int x, int y){
			if(currentFigure == null)return;
			if(!currentFigure.containsPoint(x,y)){
				move(x,y);
			}
		}
		public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent me) {
		}
		public void mouseDragged(org.eclipse.draw2d.MouseEvent me) {
			move(me.x, me.y);
		}
		public void mousePressed(org.eclipse.draw2d.MouseEvent me) {
			if(currentFigure != null)currentFigure.setBorder(null);
			
			// The cast relies on this listener being added only to draw2d figures.
			currentFigure = (Figure)me.getSource();
			
			currentFigure.setBorder(new FocusBorder());
			
			lastPoint  = new Point(me.x, me.y);
			// Resize or move is decided once per press, from where the press landed.
			if(currentFigure instanceof ResizableFigure){
				resize = ((ResizableFigure)currentFigure).isResizeBox(lastPoint);
			}else{
				resize = false;
			}
			// The panel is repainted so both the old and the new border update.
			editView.figurePanel.repaint();
		}
		public void mouseReleased(org.eclipse.draw2d.MouseEvent me) {
			// With lastPoint null, move does nothing until the next press.
			lastPoint = null;
		}
	};
	
	public class DelKeyDeleteFigure implements KeyListener{
		public void keyPressed(KeyEvent e) {}
		public void keyReleased(KeyEvent e) {
			// 127 is the Delete key
			if(e.keyCode == 127){
				 figureMover.deleteFigure();
			}
		}
	}
	
	/**
	 * Copies pixel by pixel into a new ARGB image, turning each raw pixel into RGB through the
	 * palette and taking alpha from getAlpha.
	 */
	static public BufferedImage swtImageToAwtImage(Image image){
		ImageData data = image.getImageData();
		BufferedImage bimage = new BufferedImage(image.getBounds().width,image.getBounds().height,BufferedImage.TYPE_INT_ARGB);
		WritableRaster raster = bimage.getRaster();
		for(int i = 0; i< image.getBounds().width;i++ ){
			for(int j = 0; j< image.getBounds().height;j++){
				// the palette turns the raw pixel (index or packed value) into RGB
				RGB rgb = data.palette.getRGB(data.getPixel(i, j));
				int int_rgb[] = {rgb.red, rgb.green, rgb.blue, data.getAlpha(i, j)} ;
				raster.setPixel(i, j, int_rgb);
			}
		}
		return bimage;
	}
	
	/**
	 * Renders the image at the current zoom and then the figures. In clip mode everything is
	 * shifted by minus the clip location, so the clip's top-left corner lands at (0,0). With the
	 * clip at (40,30), an oval at (100,80) is drawn at (60,50). The image figure must already hold
	 * an image.
	 */
	public void drawFiguresToGraphics2D(Graphics2D g2, boolean isSelectedArea){
		HashMap renderringHints = new HashMap();
		renderringHints.put(RenderingHints.KEY_ANTIALIASING,
		RenderingHints.VALUE_ANTIALIAS_ON);
		renderringHints.put(RenderingHints.KEY_INTERPOLATION,
		RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		renderringHints.put(RenderingHints.KEY_RENDERING,
		RenderingHints.VALUE_RENDER_QUALITY);
		renderringHints.put(RenderingHints.KEY_COLOR_RENDERING,
		RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		renderringHints.put(RenderingHints.KEY_DITHERING,
		RenderingHints.VALUE_DITHER_DISABLE);
		renderringHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
		RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		renderringHints.put(RenderingHints.KEY_ANTIALIASING,
		RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHints(renderringHints);
		
		Image image = imageFigure.getImage();
		// getImage is null until a file is opened; SaveClip returns before this point in that
		// case.
		BufferedImage bimage = swtImageToAwtImage(image);
		int imgw = (int)(image.getBounds().width * imageFigure.getZoom());
		int imgh = (int)(image.getBounds().height * imageFigure.getZoom());
		int drawx=0,drawy=0;
		if(isSelectedArea){
			drawx = drawx - clip.getLocation().x;
			drawy = drawy - clip.getLocation().y;
		}
		g2.drawImage(bimage,drawx,drawy,
			imgw,imgh, null);
		
		 // Children are visited in panel order, and only OvalFigure and LineFigure instances are
		 // painted, each in red with a 3-pixel stroke.
		 for(Iterator i = figurePanel.getChildren().iterator();i.hasNext();){
			 Figure f = (Figure) i.next();
			 if (f instanceof OvalFigure){
				 g2.setColor(new Color(255, 0, 0));
		  		 g2.setStroke(new BasicStroke(3));
				 Rectangle r = f.getClientArea();
				if(isSelectedArea){
					 r.x = r.x - clip.getLocation().x; 
					 r.y = r.y - clip.getLocation().y; 
				}
		  		 g2.drawOval(r.x, r.y,r.width,r.height);
			}else if(f instanceof LineFigure){
				g2.setColor(new Color(255, 0, 0));
		  		g2.setStroke(new BasicStroke(3));
				Rectangle r = f.getClientArea();
				if(isSelectedArea){
					r.x = r.x - clip.getLocation().x; 
					r.y = r.y - clip.getLocation().y; 
				}
				// A line is drawn horizontally along the top edge of its area, from r.x to
				// r.x+width.
				g2.drawLine(r.x,r.y,r.x+r.width, r.y);
			}
		 }
	}
	
	
	/**
	 * What a double-click does depends on the radio button that is selected.
	 */
	public class MouseClick implements MouseListener {

		public void mouseDoubleClick(MouseEvent e) {
			if(ovalButton.getSelection()){
				// The 30x30 oval is centered on the click; a click at (100,60) gives bounds
				// (85,45,30,30).
				OvalFigure figure = new OvalFigure(e.x-15,e.y-15,30,30);
				figure.addMouseListener(figureMover);
				figure.addMouseMotionListener(figureMover);
				figurePanel.add(figure);
				figure.setFocusTraversable(true);
			}else if(lineButton.getSelection()){
				// Unlike the oval, the line starts at the click point.
				LineFigure figure = new LineFigure(e.x,e.y,30,30);
				figure.addMouseListener(figureMover);
				figure.addMouseMotionListener(figureMover);
				figurePanel.add(figure);
			}else if(selectButton.getSelection()){
				// Only the clip's top-left corner moves; its size is kept.
				clip.setLocation(new Point(e.x,e.y));
			}
		}

		public void mouseDown(MouseEvent e) {
		}

		public void mouseUp(MouseEvent e) {
		}
		
	}
	
	public class MouseMove  implements MouseMoveListener{
		public void mouseMove(MouseEvent e) {
			// stateMask is nonzero while any mouse button or modifier key is held.
			if(e.stateMask != 0){
				figureMover.moveOutSide(e.x, e.y);
			}
		}
	}
	
	public class PersetnChange implements SelectionListener{
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			String percentStr = imagePersent.getItem(imagePersent.getSelectionIndex());
			// The item text ends in "%"; the last character is cut off and the rest parsed, so
			// "25%" gives 0.25. The lowest entry the combo offers is "10%".
			double persent =  Double.parseDouble(percentStr.substring(0, percentStr.length()-1))/100.0;
			imageFigure.setZoom(persent);
			// The canvas takes the scaled size so the scroll area matches the zoomed image.
			canvas.setSize(imageFigure.getPreferredSize().width,imageFigure.getPreferredSize().height);
			canvas.redraw();
		}
	}
	
	/**
	 * The flag chosen at construction picks clip-only (true) or whole-image (false) output.
	 */
	public class SaveClip  implements SelectionListener{
		private boolean selection;
		public SaveClip(boolean selection){
			this.selection = selection;
		}
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			Rectangle rect = null;
			Image image = imageFigure.getImage();
			if(image == null)return;
			if(selection){
				// The clip's size becomes the output size; drawFiguresToGraphics2D applies the
				// clip's location as the offset.
				rect = clip.getBounds();	
			}else{
				int imgw = (int)(image.getBounds().width * imageFigure.getZoom());
				int imgh = (int)(image.getBounds().height * imageFigure.getZoom());
				// The whole image is saved at the current zoom; for example 800x600 at 50% gives
				// 400x300.
				rect =  new Rectangle(0,0,imgw,imgh);
			}
			// A zero-sized clip gives a zero width or height here, which
			// BufferedImage rejects with an exception.
			BufferedImage bimage = new BufferedImage(rect.width,rect.height,BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D)bimage.getGraphics();
			drawFiguresToGraphics2D(g2, selection);
			
			try {
				File file = nextFile();
				log.info("save:"+ file);
				ImageIO.write(bimage, "png",file);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	

	/**
	 * Tries user.home/My Documents/My Pictures/<base>_<NNNN>.png starting at the spinner value and
	 * counts up past existing files. If _0001 and _0002 exist and the spinner is 1, it returns
	 * _0003 and sets the spinner to 4. Missing folders are created.
	 */
	private File nextFile() {
		int count = counter.getSelection();
		File file = null;
		
		do{
			String path = new StringBuffer()
				.append(System.getProperty("user.home"))
				.append("/")
				.append("My Documents/My Pictures/")
				.append(baseName.getText())
				.append("_")
				.append(toDigits(count))
				.append(".")
				.append("png")
				.toString();
		
			file = new File(path);
			count ++;
		}
		while(file.exists());
		file.getParentFile().mkdirs();
		
		counter.setSelection(count) ;

		return file;
	}

	/**
	 * Left-pads with zeros to at least four characters: 7 gives "0007", and 12345 stays as it is.
	 */
	public String toDigits(int arg) {
		String num = new StringBuffer().append(arg).toString();
		
		for(;num.length()<4; num = new StringBuffer().append("0").append(num).toString());
		
		return num;
	}
	

	public void createPartControl(Composite argParent) {
		// Listens only to selections from ImageListView; dispose removes this registration.
		getSite().getPage().addSelectionListener(ImageListView.ID,this);

		argParent.setLayout(new GridLayout(1,false));
			
		Composite rootPanel = new Composite(argParent, SWT.NONE);
		rootPanel.setLayout(new GridLayout(2,false));
		
		Group panel = new Group(rootPanel, SWT.NONE);
		panel.setLayout(new GridLayout(6,false));
		
		ovalButton = new Button(panel, SWT.RADIO);
		ovalButton.setText("oval");
		ovalButton.setSelection(true);
		
		lineButton = new Button(panel, SWT.RADIO);
		lineButton.setText("line");

		selectButton = new Button(panel, SWT.RADIO);;
		selectButton.setText("select");
		
		imagePersent= new CCombo(panel, SWT.READ_ONLY);;
		imagePersent.add("100%");
		imagePersent.add("50%");
		imagePersent.add("25%");
		// The loop also adds "50%" a second time.
		for(int i = 90; i > 0; i-=10 ){
			imagePersent.add(new StringBuffer().append(i).append("%").toString());
		}
		// Index 0 is "100%", so the view opens at zoom 1.0, which matches ImageFigure's default.
		imagePersent.select(0);
		imagePersent.addSelectionListener(new PersetnChange());
		
		Group saveGroup = new Group(rootPanel, SWT.NONE);
		saveGroup.setLayout(new GridLayout(4,true));
		saveGroup.setText("Save");
		
		baseName = new Text(saveGroup, SWT.NONE);
		GridData baseNameData = new GridData() ;
		baseNameData.minimumWidth = 300;
		baseName.setLayoutData(baseNameData);
		
		counter = new Spinner(saveGroup, SWT.BORDER) ;
		counter.setMinimum(0);
		counter.setMaximum(1000);
		// File numbering starts at 1 and the spinner accepts 0 to 1000.
		counter.setSelection(1);
		counter.setIncrement(1);
		counter.setPageIncrement(1);
		
		Button saveClip = new Button(saveGroup,SWT.PUSH);
		saveClip.setText("Selected Save");
		saveClip.addSelectionListener(new SaveClip(true));
		
		Button saveAll = new Button(saveGroup,SWT.PUSH);
		saveAll.setText("All Save");
		saveAll.addSelectionListener(new SaveClip(false));
		
		sc = new ScrolledComposite(argParent,SWT.H_SCROLL|SWT.V_SCROLL  );
		sc.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		sc.setLayoutData(new GridData(GridData.FILL_BOTH));
		sc.setLayout(new GridLayout(1,false));
		sc.setBackground(new org.eclipse.swt.graphics.Color(null, 230, 230, 230));
		
		// The canvas receives moves for dragging, double-clicks for adding figures, and Delete for
		// removing the current figure.
		canvas = new FigureCanvas(sc,SWT.NO_BACKGROUND);
		canvas.addMouseMoveListener(new MouseMove());
		canvas.addMouseListener(new MouseClick());
		canvas.addKeyListener(new DelKeyDeleteFigure());
		sc.setContent(canvas);
		
		figurePanel = new Panel();
		figurePanel.setLayoutManager(new XYLayout());
		
		// The image figure is added first and the clip after it, so the clip and any later figures
		// paint above the image.
		imageFigure = new ImageFigure(this, null);
		figurePanel.add(imageFigure);
		
		canvas.setContents(figurePanel);
		
		// The clip starts at 100x100 at the origin and gets the shared mover, so it can be dragged
		// like the other figures.
		clip = new RectangleFigure(0, 0, 100, 100);
		figurePanel.add(clip);
		clip.addMouseListener(figureMover);
		clip.addMouseMotionListener(figureMover);
	}

	public void setFocus() {
	}

	public void dispose() {
		getSite().getPage().removeSelectionListener(ImageListView.ID,this);
		super.dispose();
	}
	
	/**
	 * Loads the file, replaces and disposes the previous image, and fits the canvas to it. It
	 * resets the clip to 100x100 at the origin and uses the parent folder's name as the save base
	 * name; for example .../trip/a.jpg gives "trip".
	 */
	public void openImage(File file){
		 Image image = new Image(null, file.getAbsolutePath());
		 imageFigure.setImage(image);
		 canvas.setSize(imageFigure.getPreferredSize().width,imageFigure.getPreferredSize().height);
		 clip.setSize(100,100);
		 clip.setLocation(new Point(0,0));
		 String name = file.getParentFile().getName(); 
		 baseName.setText(name);
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// The cast expects every selection from ImageListView to be a SelectFile.
		ImageListView.SelectFile selectFile  = (ImageListView.SelectFile)selection;
		openImage(selectFile.getFile());
	}
}

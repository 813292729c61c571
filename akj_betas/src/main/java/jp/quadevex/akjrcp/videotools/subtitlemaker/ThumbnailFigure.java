package jp.quadevex.akjrcp.videotools.subtitlemaker;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

import com.galtazo.lib.swt.images.cashe.FileImageCache;

/**
 * One second of the video: its thumbnail (child 0) and the subtitle text (child 1); the view adds
 * the time label as child 2. Children are placed by Rectangle constraints.
 */
public class ThumbnailFigure extends Figure {
	private String imagePath;
	private FileImageCache cache;
	private Label imageLabel = new Label();
	private Label textLabel = new Label("");
	private Object data;

	public ThumbnailFigure(String imagePath, FileImageCache cache, int width, int height) {
		this.imagePath = imagePath;
		this.cache = cache;
		setLayoutManager(new XYLayout());
		add(imageLabel, new Rectangle(0, 0, width, height));
		textLabel.setLabelAlignment(PositionConstants.LEFT);
		textLabel.setForegroundColor(ColorConstants.blue);
		// The text row is 20 px high, directly under the image.
		add(textLabel, new Rectangle(0, height, width, 20));
		// The file may not exist yet. SimpleImageChecker calls this again later.
		updateImage();
	}

	/**
	 * shows the thumbnail once the file is there
	 */
	public void updateImage() {
		Image image = cache.loadImage(imagePath);
		// A null image leaves the previous icon in place.
		if (image != null) {
			imageLabel.setIcon(image);
		}
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getLabel() {
		return textLabel.getText();
	}

	/**
	 * An empty text also drops the tooltip.
	 */
	public void setLabel(String text) {
		textLabel.setText(text);
		// labels hold CRLF as "\0"
		textLabel.setToolTip(text.equals("") ? null : new Label(text.replace('\0', '\n')));
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}

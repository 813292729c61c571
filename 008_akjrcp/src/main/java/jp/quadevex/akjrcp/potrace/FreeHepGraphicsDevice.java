package jp.quadevex.akjrcp.potrace;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.freehep.postscript.PSDevice;

/** This class is used to draw PS onto a JComponent,
 * the PS is drawn onto the graphics when a GraphicsDevice
 * with this class's instance is processed with a Processor. 
 * 
 */
public class FreeHepGraphicsDevice extends PSDevice {

	/**
	 * w and h are reported as the device size in PostScript units.
	 */
	int w;
	int h;
	Graphics2D imageGraphics;
	public BufferedImage image;

	private Graphics2D graphics;
	// the transform g2 had at the start; PSDevice re-applies its own on top of it
	private AffineTransform deviceTransform;

	/**
	 * @param g2 the Graphics to draw PS on
	 * @param w the PS's width
	 * @param h the PS's height
	 */
	public FreeHepGraphicsDevice(final Graphics2D g2, final int w, final int h) {
		this.w = w;
		this.h = h;
		graphics = g2;
		deviceTransform = g2.getTransform();
	}

	public double getWidth() {
		return w;
	}

	public double getHeight() {
		return h;
	}

	public AffineTransform getDeviceTransform() {
		return deviceTransform;
	}

	public Graphics getDeviceGraphics() {
		return graphics;
	}

	/**
	 * Once convertToImage has run, all drawing goes to that image instead of the device graphics.
	 */
	@Override
	public Graphics2D getGraphics() {
		if (imageGraphics != null) {
			return imageGraphics;
		}
		return super.getGraphics();
	}

	public void refresh() {
	}

	/**
	 * Creates a new image and redirects subsequent drawing onto it.
	 * 
	 * @param width the width
	 * @param height the height
	 * @return the image to be converted
	 */
	public BufferedImage convertToImage(final int width, final int height) {

		// TYPE_INT_RGB has no alpha channel. Each call replaces both the image and its graphics.
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		imageGraphics = (Graphics2D) image.getGraphics();
		return image;
	}

	/**
	 * @return the image
	 */
	public BufferedImage getImage() {
		return image;
	}

	/**
	 * @param image the image to set
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
	}

	/*
	 * Sets the background color; the page is not cleared.
	 */
	public void erasePage() {
		// This re-reads the same graphics field. The valid flag comes from PSDevice.
		graphics = (Graphics2D) this.getDeviceGraphics();
		graphics.setBackground(Color.red);
	}

}

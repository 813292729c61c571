/*
 * Draws the pitch frames of an ESPS array as small squares on a time-based figure, and supplies a
 * separate figure that draws a grid and labels for the pitch axis. paintFigure starts at
 * espsStarted and advances by espsTime per frame, mapping time to x with the inherited
 * calculateTimeToX and pitch to y with calculatePitchToY. calculatePitchToY and PitchMemoryFigure
 * use the same scale of 512 pixels per 2400 Hz, so the dots line up with the grid only while both
 * keep those numbers. Nothing is drawn until setEspses supplies an array.
 */
package jp.quadevex.akjrcp.snack;

import jp.quadevex.akjrcp.ui.draw2d.GraphLabelProvider;
import jp.quadevex.akjrcp.ui.draw2d.SimpleGraphMemoryPainterDraw2D;
import jp.quadevex.akjrcp.ui.draw2d.TimeBasedFigure;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class PitchViewFigure extends TimeBasedFigure {
	public static Log log=LogFactory.getLog(PitchViewFigure.class);
	private int offsetY=0;
	private int offsetX=0;
	private RGB lineColor=ColorConstants.cyan.getRGB();
	
private ESPS[] espses;
private double espsStarted=PitchExecuter.SKIPPED_TIME;
private double espsTime;
	public double getEspsStarted() {
	return espsStarted;
}
public void setEspsStarted(double espsStarted) {
	this.espsStarted = espsStarted;
}
public double getEspsTime() {
	return espsTime;
}
public void setEspsTime(double espsTime) {
	this.espsTime = espsTime;
}
	/**
	 * Hz
	 */
	private int maxPitch=2400;
	private int minPitch=0;
	private int dotSize=4;
	public PitchViewFigure(int ms, int end, double per) {
		super(ms, end, per);
		setLayoutManager(new StackLayout());
	}
	@Override
	public void updateScale() {

	}
	public int calculatePitchToY(double pitch){
		// pixels per Hz
		double per=0.21333333333333335;
		return getClientArea().height-marginBottom-(int)(per*(pitch-minPitch));
	}
	public void paintFigure(Graphics g) {
		if(espses==null){
			return;
		}
		double time=espsStarted;
		g.setForegroundColor(new Color(null,lineColor));
		// Adds the parent's x offset so the dots follow the parent's horizontal position.
		int scrolled=getParent().getBounds().x;
		for(int i=0;i<espses.length;i++){
			ESPS esps=espses[i];
			// Frames at or beyond minPitch or maxPitch are skipped, but time still advances below,
			// so later frames keep their positions.
			if(esps.getPitch()>minPitch && esps.getPitch()<maxPitch){
				int dx=calculateTimeToX(time);
				int dy=calculatePitchToY(esps.getPitch());				
				g.drawRectangle(scrolled+dx-(dotSize/2),dy-(dotSize/2),dotSize,dotSize);
			}
			time+=espsTime;
		}
	}
	public RGB getLineColor() {
		return lineColor;
	}
	public void setLineColor(RGB lineColor) {
		this.lineColor = lineColor;
	}
	public int getOffsetX() {
		return offsetX;
	}
	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}
	public int getOffsetY() {
		return offsetY;
	}
	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}
	private int marginBottom=0;
	private int marginTop=128;

	public static class PitchMemoryFigure extends Figure{
		private int graphGrid=100;
		private int maxPitch=2400;
		private int minPitch=0;
		private SimpleGraphMemoryPainterDraw2D painter=new SimpleGraphMemoryPainterDraw2D();
		
		public PitchMemoryFigure() {
			this.painter.setVerticalGraph(true);
			painter.setGraphPlus(false);
			painter.setGridPlus(true);
			painter.setLabelProvider(new LabelProvider());
			painter.setLineColor(ColorConstants.gray);
		}
	
		public void paintFigure(Graphics g) {
			// Limits drawing to the area starting 40 pixels down.
			g.clipRect(new Rectangle(0,40,getClientArea().width,getClientArea().height));
			int dh=512;
			// With the defaults this is 2400/100 = 24 steps, and 512/24 ≈ 21.33 pixels per 100 Hz
			// step, the same scale calculatePitchToY uses.
			int step=(maxPitch-minPitch)/graphGrid;
			painter.setPerMain((double)dh/step);
			painter.draw(g,getClientArea().x,getClientArea().y+getClientArea().height,dh);
		}
	
		public SimpleGraphMemoryPainterDraw2D getPainter() {
			return painter;
		}
	
		public void setPainter(SimpleGraphMemoryPainterDraw2D painter) {
			this.painter = painter;
		}
	}
public static class LabelProvider implements GraphLabelProvider{
		/**
		 * Pads the index to two digits (e.g. 5 gives "05") and appends " khz" only to "01", "10"
		 * and "20".
		 */
		public String getLabel(SimpleGraphMemoryPainterDraw2D painter,int idx) {
			String v= String.valueOf(idx);
			if(v.length()<2){
				v="0"+v;
			}
			if(v.equals("01") || v.equals("10") || v.equals("20")){
				v=v+" khz";
			}
			return v;
		}
}
public ESPS[] getEspses() {
	return espses;
}
public void setEspses(ESPS[] espses) {
	this.espses = espses;
}
}

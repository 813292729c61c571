/*
 * Plays an animated GIF, picking which GIF frame to show from the seconds elapsed since the item
 * started. The GIF reader is opened once and reused. The GIF's total length times loop sets how
 * long the item stays visible, while a loop of -1 keeps it visible from startTime onward.
 * getDrawRect resolves align and valign against the frame size, and drawing uses the fixed
 * transparency rather than the fade ramp.
 */
package jp.quadevex.akjrcp.text_douga.item;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageReader;

import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.ImageObject;
import jp.quadevex.akjrcp.text_douga.utils.GifAnimeUtils;

public class GifAnimeItem extends ImageItem {
	private ImageReader reader;
	private int loop=1;
	public String toString(){
		return "GifAnimeItem:"+"loop="+loop+" "+super.toString();
	}
	/**
	 * Opens the reader for inputPath on the first call and caches it, so every later frame reuses
	 * it.
	 */
	private ImageReader getGifReader(){
		if(reader!=null)return reader;
		reader = GifAnimeUtils.getGifReader( new File( inputPath ));
		return reader;
	}
	public boolean writeFrame(DougaPreference preference, ImageObject baseImage,int frame) throws IOException{
		//描かれるか
		boolean written=false;
		double frameTime = 0;
		double animationTime=0;
		frameTime = getFrameTime(frame, preference.getFps());
		if(frameTime>=getStartTime()
				&&frameTime<getStartTime()+GifAnimeUtils.getGifDuration(getGifReader())*loop){
			log.info("intime:"+frameTime+" start="+getStartTime()+" end="+(getStartTime()+GifAnimeUtils.getGifDuration(getGifReader())));
			written = true;
			animationTime = frameTime - getStartTime();
		}else	if(frameTime>=getStartTime() && loop==-1){ //ループ回数-1は開始後ずっと描く
			written = true;
			animationTime = frameTime - getStartTime();
		}

		if(written){
			int f = GifAnimeUtils.findAnimationFrame(getGifReader(),animationTime);
			log.warn("index="+f +" animationFrame="+animationTime);
			BufferedImage img= getGifReader().read(f);
			Rectangle drawRect = getDrawRect(preference,img.getWidth(),img.getHeight());
			log.info(drawRect);
			log.info(img.getWidth()+"x"+img.getHeight());

			Graphics2D g2 = (Graphics2D)baseImage.getImage().getGraphics();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,getTransparent()));

			int mx = getMovedX(preference,frameTime);
			int my = getMovedY(preference,frameTime);
			if(frame==1){
				System.out.println("mx:"+mx+",my="+my);
			}
			g2.drawImage(img,
					drawRect.x+mx,
					drawRect.y+my,
					drawRect.x + drawRect.width+mx,
					drawRect.y + drawRect.height+my,
					0,0,img.getWidth(),img.getHeight(),
					null
					);
			
			written = true;
		}
		return written;
	}

	/**
	 * A width or height of 0 falls back to the image's own size. Align 0 uses x, 1 the left edge,
	 * 2 centers and 3 the right edge, and valign does the same vertically with y. For example, a
	 * 200-wide image in a 640-wide frame gets dx 220 when centered and 440 when right-aligned. Any
	 * other value logs a warning and uses 0.
	 */
	public Rectangle getDrawRect(DougaPreference preference,int w,int h){
		int dw = this.getWidth();
		int dh = this.getHeight();
		if(dw==0)dw=w;
		if(dh==0)dh=h;
		
		//揃え方の種類ごとにx座標を決める
		int dx=0;
		if(getAlign()==0){
			dx = getX();
		}else if(getAlign()==1){
			dx = 0;
		}else if(getAlign()==3){
			dx = preference.getWidth()-dw;
		}else if(getAlign()==2){
			dx=(preference.getWidth()-dw )/2;
		}else{
			log.warn("invalid align:"+getAlign());
		}
		
		//揃え方の種類ごとにy座標を決める
		int dy=0;
		if(getValign()==0 ){
			dy = getY();
		}else if(getValign()==1 ){
			dy = 0;
		}else if(getValign()==3 ){
			dy = preference.getHeight()-dh;
		}else if(getValign()==2){
			dy =(preference.getHeight()-dh )/2;
		}else{
			log.warn("invalid valign:"+getValign());
		}
		return new Rectangle(dx, dy, dw, dh);
	}
	public int getLoop() {
		return loop;
	}
	public void setLoop(int loop) {
		this.loop = loop;
	}
	/**
	 * The end time is loop plays of the GIF after startTime; the unbounded case is chosen by
	 * duration, not by loop.
	 */
	public double getLastTime() {
		if(duration!=-1){
			return getStartTime() + GifAnimeUtils.getGifDuration(getGifReader())*loop;
		}else{
			return 0;
		}
	}
}

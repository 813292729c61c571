package jp.quadevex.akjrcp.text_douga.item;

import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.ItemData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 位置や時間を持つクラス
 *
 */
public abstract class AbstractItem implements ItemData {
	public static Log log = LogFactory.getLog(AbstractItem.class);

	/**
	 *  アイテムの開始時間
	 * 
	 */
	protected double startTime;

	/**
	 *  アイテムの時間
	 */
	protected double duration = 1.0;

	/**
	 *  fadein時間
	 */
	protected double fadeInTime = 0.2;

	/**
	 *  fadeout時間
	 */
	protected double fadeOutTime = 0.2;

	/**
	 *  不透明度
	 */
	protected float transparent = 1.0f;

	/**
	 *  x 描画位置(align=0の場合に使う)
	 */
	protected int x;

	/**
	 *  y 描画位置(valign=0の場合に使う)
	 */
	protected int y;

	/**
	 *  width 幅
	 */
	protected int width;

	/**
	 *  height 高さ
	 */
	protected int height;

	/**
	 *  重なり順
	 */
	protected int z;

	/**
	 *  0:絶対値 1:LEFT 2:CENTER 3:RIGHT
	 * 
	 */
	protected int align;

	/**
	 *  0:絶対値 1:TOP 2:MIDDLE 3:BOTTOM
	 */
	protected int valign;

	protected int marginLeft = 16;

	protected int marginRight = 16;

	protected int marginTop = 16;

	protected int marginBottom = 16;

	/**
	 *  画像の縦横比を保つ
	 */
	protected boolean keepAspect = true;

	/**
	 * 横に移動するピクセル
	 */
	private double moveX;
	/**
	 * 縦に移動するピクセル
	 */
	private double moveY;

	/**
	 * @return x軸に移動するピクセル数
	 */
	public double getMoveX() {
		return moveX;
	}

	/**
	 * x軸に移動するピクセル数を設定
	 * @param moveX
	 */
	public void setMoveX(double moveX) {
		this.moveX = moveX;
	}

	/**
	 * @return 縦に移動するピクセル数
	 */
	public double getMoveY() {
		return moveY;
	}

	/**
	 * 縦に移動するピクセル数
	 * @param moveY
	 */
	public void setMoveY(double moveY) {
		this.moveY = moveY;
	}

	/**
	 * @param pref
	 * @param frame
	 * @return x軸に移動する位置
	 */
	public int getMovedX(DougaPreference pref, int frame) {
		// Movement is linear: moveX pixels per frame, counted from the item's start frame. For
		// example, startTime 2.0 at 30 fps gives startF 60, so frame 70 with moveX 1.5 gives
		// (int)(1.5*10) = 15. Frames before startF give a negative offset.
		if (moveX==0)
			return 0;
		int startF=1;
		if (getStartTime()>0) {
			// Frames are numbered from 1, so the start frame never drops below 1. For example,
			// startTime 0.02 at 30 fps truncates to 0 and is raised to 1.
			startF=Math.max(1,(int)(getStartTime()*pref.getFps()));
		}
		else
			startF=1;

		return (int)(moveX*(frame-startF));
	}

	/**
	 * @param pref
	 * @param frame
	 * @return y軸の移動する位置
	 */
	public int getMovedY(DougaPreference pref, int frame) {
		if (moveY==0)
			return 0;
		int startF=1;
		if (getStartTime()>0) {
			startF=Math.max(1,(int)(getStartTime()*pref.getFps()));
		}
		else
			startF=1;
		if (frame==1) {
			System.out.println("startF="+startF);
		}
		
		return (int)(moveY*(frame-startF));
	}

	/**
	 *指定時間にオーバーラップするアイテムか判定する。
	 * @param item1
	 * @param item2
	 * @return trueの場合は時間にオーバーラップするアイテムである。
	 */
	public static boolean isOverwrapTime(AbstractItem item1,AbstractItem item2) {
		// A duration of -1 marks an item that lasts for the whole video, so it overlaps every
		// other item.
		if (item1.getDuration()==-1 || item2.getDuration() == -1)
			return true;
		// Items occupy half-open spans [start, start+duration), so items that only touch do not
		// overlap. For example, [0,1) and [1,2) give false. The three branches test whether item1
		// starts inside item2, ends inside item2, or contains item2's start.
		if (item1.getStartTime()>=item2.getStartTime() && item1.getStartTime()<item2.getStartTime()+item2.getDuration()) {
			return true;
		}
		else		
			if (item1.getStartTime()+item1.getDuration()>item2.getStartTime() && item1.getStartTime()+item1.getDuration()<=item2.getStartTime()+item2.getDuration()) {
				return true;
			}
		else
			if (item2.getStartTime()>=item1.getStartTime() && item2.getStartTime()<item1.getStartTime()+item1.getDuration()) {
				// item1がitem2を含む場合
				return true;
			}
		else
			return false;
	}
	/* (非 Javadoc)
	 * @see jp.quadevex.akjrcp.text_douga.ItemData#setBounds(int, int, int, int)
	 */
	public void setBounds(int x, int y, int width, int height) {
		this.setX(x);
		this.setY(y);
		this.setWidth(width);
		this.setHeight(height);
	}

	public String toString() {
		return "startTime=" + startTime + " duration=" + duration+ " fadeInTime=" + fadeInTime + " fadeOutTime=" + fadeOutTime + " transparent=" + transparent + " x=" + x + " y=" + y + " width=" + width + " height=" + height + " z=" + z + " align=" + align + " valign=" + valign + " keepAspect=" + keepAspect;
	}
	
	/**
	 * 重なり順
	 * @return 重なり順
	 */
	public int getZ() {
		return z;
	}
	/**
	 * フレーム時間に合わせた透明度
	 * @param time フレーム時間
	 * @return フレーム時間におけるアイテムの透明度
	 */
	public float getFrameTransparent(DougaPreference pref,double time) {
		// A duration of -1 never fades, so the base transparency is used as it is.
		if (duration == -1) {
			// 静止画の場合
			return transparent;
		}
		if (fadeInTime==0 && fadeOutTime==0) {
			return transparent;
		}
		double drawTransparent = transparent;
		double t=time - startTime;
		// At or beyond the item's bounds the item is almost invisible (0.03), unless the matching
		// fade is zero.
		if (t<=0 || t>=duration) {
			if (t<0 || t>duration) {
				log.warn("invalid t:" + t);
			}
			if (fadeInTime==0 && t<=0) {
				return transparent;
			}
			if (fadeOutTime==0 && t>=duration) {
				return transparent;
			}
			// If a single frame lasts longer than the fade-in, the first frame is drawn fully. For
			// example, 30 fps gives about 0.033 s per frame, which is more than a fadeInTime of
			// 0.02.
			if (t==0 && (1/pref.getFps())>fadeInTime)
				return (float)drawTransparent;
			return 0.03f;
		} else {
			if (t> 0 && t < fadeInTime) {
				// This is a linear ramp. With fadeIn 0.2, transparent 1.0 and t=0.05 it gives
				// 0.25. When the fade windows overlap on a short item, the fade-in wins.
				drawTransparent = t / fadeInTime * transparent;
				if (drawTransparent<0 || drawTransparent>1) {
					log.warn("invalid fadeIn:time="+t+","+drawTransparent);
				}
			} else
				if (t > duration - fadeOutTime) {
					// With duration 3, fadeOut 0.2 and t=2.9 this gives 0.5 times transparent.
					drawTransparent = (duration - t) / fadeOutTime * transparent;
					if (drawTransparent<0 || drawTransparent>1) {
						log.warn("invalid fadeOut:time="+t+","+drawTransparent);
					}
				}
		}
		return (float) (drawTransparent);
	}
	/**
	 * @return Returns the transparent.
	 */
	public float getTransparent() {
		return transparent;
	}
	/**
	 * @param transparent The transparent to set.
	 */
	public void setTransparent(float transparent) {
		this.transparent = transparent;
	}
	/**
	 * @return Returns the align.
	 */
	public int getAlign() {
		return align;
	}
	/**
	 * @param align The align to set.
	 */
	public void setAlign(int align) {
		this.align = align;
	}
	/**
	 * @return Returns the duration.
	 */
	public double getDuration() {
		return duration;
	}
	/**
	 * @param duration The duration to set.
	 */
	public void setDuration(double duration) {
		this.duration = duration;
	}
	/**
	 * @return Returns the height.
	 */
	public int getHeight() {
		return height;
	}
	/**
	 * @param height The height to set.
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	/**
	 * @return Returns the startTime.
	 */
	public double getStartTime() {
		return startTime;
	}
	/**
	 * @param startTime The startTime to set.
	 */
	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}
	/**
	 * @return Returns the valign.
	 */
	public int getValign() {
		return valign;
	}
	/**
	 * @param valign The valign to set.
	 */
	public void setValign(int valign) {
		this.valign = valign;
	}
	/**
	 * @return Returns the width.
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * @param width The width to set.
	 */
	public void setWidth(int width) {
		this.width = width;
	}
	/**
	 * @return Returns the x.
	 */
	public int getX() {
		return x;
	}
	/**
	 * @param x The x to set.
	 */
	public void setX(int x) {
		this.x = x;
	}
	/**
	 * @return Returns the y.
	 */
	public int getY() {
		return y;
	}
	/**
	 * @param y The y to set.
	 */
	public void setY(int y) {
		this.y = y;
	}
	/**
	 * @param z The z to set.
	 */
	public void setZ(int z) {
		this.z = z;
	}

	/**
	 * @return Returns the fadeInTime.
	 */
	public double getFadeInTime() {
		return fadeInTime;
	}

	/**
	 * @param fadeInTime The fadeInTime to set.
	 */
	public void setFadeInTime(double fadeInTime) {
		this.fadeInTime = fadeInTime;
	}

	/**
	 * @return Returns the fadeOutTime.
	 */
	public double getFadeOutTime() {
		return fadeOutTime;
	}

	/**
	 * @param fadeOutTime The fadeOutTime to set.
	 */
	public void setFadeOutTime(double fadeOutTime) {
		this.fadeOutTime = fadeOutTime;
	}

	/**
	 * @return Returns the keepAspect.
	 */
	public boolean isKeepAspect() {
		return keepAspect;
	}

	/**
	 * @param keepAspect The keepAspect to set.
	 */
	public void setKeepAspect(boolean keepAspect) {
		this.keepAspect = keepAspect;
	}

	/**
	 * Items with duration -1 report 0 here.
	 */
	public double getLastTime() {
		if (this.duration != -1)
			return startTime + duration;
		return 0;
	}

	public boolean isInFrame(DougaPreference pref, int frameNo) {
		// Frame 1 maps to time 0. At 30 fps, frame 31 is 1.0 s, so an item with start 0 and
		// duration 1 covers frames 1 to 30. A duration of -1 never matches here, so callers test
		// for it first.
		double frameTime=(frameNo-1)/pref.getFps();
		if (frameTime >= startTime && frameTime < startTime + duration) {
			log.info("intime:"+frameTime+" start="+startTime+" end="+(startTime + duration));
			return true;
		}
		return false;
	}

}

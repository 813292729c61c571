/*
 * Holds the timing, placement and motion settings shared by the drawable items, and works out
 * per-frame values from them. A frame number becomes seconds through getFrameTime or isInFrame.
 * The seconds elapsed since startTime then drive the linear offsets of the getMoved methods and
 * the fade ramp of getFrameTransparent. A duration of -1 marks an item with no end: isInFrame is
 * never true for it, getFrameTransparent returns the base transparency unchanged and getLastTime
 * reports 0, so callers must test for it themselves.
 */
package jp.quadevex.akjrcp.text_douga.item;

import java.math.BigDecimal;

import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.ItemData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 画像、テキスト、動画など共通項目
 */
public abstract class AbstractItem implements ItemData{
	public static Log log = LogFactory.getLog(AbstractItem.class);
	
	 protected int align,valign;
	 protected double startTime;
	//baseの設定を複製する
	public AbstractItem(AbstractItem base) {
		super();
		this.align = base.align;
		this.valign = base.valign;
		this.startTime = base.startTime;
		this.duration = base.duration;
		this.fadeInTime = base.fadeInTime;
		this.fadeOutTime = base.fadeOutTime;
		this.transparent = base.transparent;
		this.x = base.x;
		this.y = base.y;
		this.z = base.z;
		this.width = base.width;
		this.height = base.height;
		this.marginLeft = base.marginLeft;
		this.marginRight = base.marginRight;
		this.marginTop = base.marginTop;
		this.marginBottom = base.marginBottom;
		this.keepAspect = base.keepAspect;
		this.moveX = base.moveX;
		this.moveY = base.moveY;
		this.moveWidth = base.moveWidth;
		this.moveHeight = base.moveHeight;
		this.shearX = base.shearX;
		this.shearY = base.shearY;
		this.rotate = base.rotate;
		this.moveRotate = base.moveRotate;
	}
	public AbstractItem() {
		super();
	}
	/**
	 * Length in seconds; -1 means the item never ends, which getFrameTransparent, getLastTime and
	 * isOverwrapTime check for explicitly.
	 */
	protected double duration= 1;
	protected double fadeInTime =0.2;
	protected double fadeOutTime =0.2;;
	protected float transparent=1.0f;
	protected int x;
	protected int y;
	protected int width;
	protected int height;
	protected int z;
	protected int marginLeft =16;
	protected int marginRight =16;
	protected int marginTop =16;
	protected int marginBottom =16;

	protected boolean keepAspect=true;
	
	/**
	 * Rates per second: the getMoved methods multiply them by the seconds since startTime.
	 */
	protected double moveX,moveY,moveWidth,moveHeight;
	protected double shearX,shearY;
	protected int rotate; //回転（度）
	protected int moveRotate; //回転（度）/s


	/**
	 * Frame numbers start at 1, so frame 1 maps to 0 seconds and frame 31 at 30 fps maps to 1.0
	 * second.
	 */
	protected double getFrameTime(int frame,double fps){
		return frame==1?0:(((double)frame-1)/(fps));
	}
	public double getMoveX() {
		return moveX;
	}
	public void setMoveX(double moveX) {
		this.moveX = moveX;
	}
	public double getMoveY() {
		return moveY;
	}
	public void setMoveY(double moveY) {
		this.moveY = moveY;
	}
	/**
	 * Both doubles pass through their decimal strings into BigDecimal, so the product is exact
	 * before intValue drops the fraction toward zero. For example, a rate of -12.5 over 1.5
	 * seconds gives -18.75 and then -18. A zero rate returns 0 at once, and a time before
	 * startTime gives a negative elapsed time.
	 */
	public int getMovedX(DougaPreference preference,double currentTime) {
		if(moveX==0)return 0;
		double diffTime =(currentTime-getStartTime());
		return (new BigDecimal(moveX+"").multiply(new BigDecimal(diffTime+""))).intValue();
	}
	/**
	 * A zero rate returns the fixed rotate angle. Otherwise the result is the rate times the
	 * elapsed seconds, reduced with Java's %: 90 degrees per second over 5 seconds gives 450 % 360
	 * = 90, and a negative product stays negative.
	 */
	public int getMovedRotate(DougaPreference preference, double currentTime) {
		if(moveRotate==0)return rotate;
		double diffTime =(currentTime-getStartTime());
		return (new BigDecimal(moveRotate+"").multiply(new BigDecimal(diffTime+""))).intValue()%360;
	}

	public int getMovedWidth(DougaPreference preference,double currentTime) {
		if(moveWidth==0)return 0;
		double diffTime =(currentTime-getStartTime());
		return (new BigDecimal(moveWidth+"").multiply(new BigDecimal(diffTime+""))).intValue();
	}
	public int getMovedHeight(DougaPreference preference,double currentTime) {
		if(moveHeight==0)return 0;
		double diffTime =(currentTime-getStartTime());
		return (new BigDecimal(moveHeight+"").multiply(new BigDecimal(diffTime+""))).intValue();
	}
	public int getMovedY(DougaPreference preference,double currentTime) {
		if(moveY==0)return 0;
		double diffTime =(currentTime-getStartTime());
		return (new BigDecimal(moveY+"").multiply(new BigDecimal(diffTime+""))).intValue();
	}
	/**
	 * A duration of -1 counts as overlapping everything. Otherwise this is true when item1 starts
	 * inside item2, ends inside item2 or encloses item2.
	 */
	public static boolean isOverwrapTime(AbstractItem item1,AbstractItem item2){
		if(item1.getDuration()==-1||item2.getDuration()==-1)return true;
		// The intervals are half-open, so items that only touch do not overlap: item1 [2,3)
		// against item2 [1,2) fails every test, because 2 < 2 and 3 <= 2 are both false.
		if(item1.getStartTime()>= item2.getStartTime() && item1.getStartTime()<  item2.getStartTime() + item2.getDuration()){
			return true;
		}
		if(item1.getStartTime() + item1.getDuration() > item2.getStartTime()
				&& item1.getStartTime() + item1.getDuration()<=  item2.getStartTime() + item2.getDuration()){
			return true;
		}
		// item1 encloses item2
		if(item2.getStartTime()>=item1.getStartTime() && item2.getStartTime()<item1.getStartTime()+item1.getDuration()){
			return true;
		}
		return false;
	}
	public void setBounds(int newX,int newY,int newW,int newH){
		setX(newX);
		setY(newY);
		setWidth(newW);
		setHeight(newH);
	}
	public String toString(){
		return "startTime="+startTime+" duration="+duration+" fadeInTime="+fadeInTime+" fadeOutTime="+fadeOutTime+" transparent="+transparent+" x="+x+" y="+y+" width="+width+" height="+height+" z="+z+" align="+align+" valign="+valign+" keepAspect="+keepAspect;
	}
	public int getZ() {
		return z;
	}
/**
 * 現在フレームの透明度を返す
 * フェードイン・フェードアウト中は透明度を下げ、表示時間の範囲外では0.03を返す
 * @param preference
 * @param time 現在フレームの時間
 * @return 透明度
 */
	public float getFrameTransparent(DougaPreference preference,double time) {
		// An unbounded item, or one with no fades, keeps its base transparency for every frame.
		if(duration==-1)return transparent;
		if(fadeInTime==0&&fadeOutTime==0)return transparent;
		double ret=transparent;
		double t = (time-startTime);
		if(t<=0 || t>=duration){
			if(t<0 || t>duration){
				log.warn("invalid t:"+t);
			}
			// If there is no fade on the side where t lies, the item stays at its base
			// transparency instead of dropping to the faint value.
			if(fadeInTime==0 &&t<=0){
				return transparent;
			}
			if(fadeOutTime==0 &&t>=duration){
				return transparent;
			}
			// When one frame lasts longer than the fade-in, as at 10 fps (0.1 s per frame) with a
			// 0.05 s fade, no frame would land inside the ramp, so the first frame shows the base
			// transparency.
			if(t==0){
				if(1/preference.getFps()>fadeInTime)return (float)ret;
			}
			// Any other edge or out-of-range time is drawn at a near-invisible 0.03.
			return 0.03f;
		}
		// Linear ramps: with transparent 1.0 and a 0.2 s fade-in, t = 0.1 gives 0.5; with duration
		// 5 and a 0.2 s fade-out, t = 4.9 gives (5 - 4.9) / 0.2 = 0.5. The fade-in test comes
		// first, so when both ranges overlap on a short item the fade-in value wins.
		if(t>0 && t< fadeInTime){
			ret = t/fadeInTime * transparent ;
			if(ret<0||ret>1)log.warn("invalid fadeIn:time="+t+","+ret);
		}else if(t> duration-fadeOutTime ){
			ret = (duration-t)/fadeOutTime*transparent;
			if(ret<0||ret>1)log.warn("invalid fadeOut:time="+t+","+ret);
		}
		return (float)ret;
	}
	public float getTransparent() {
		return transparent;
	}
	public void setTransparent(float transparent) {
		this.transparent = transparent;
	}
	public int getAlign() {
		return align;
	}
	public void setAlign(int align) {
		this.align = align;
	}
	public double getDuration() {
		return duration;
	}
	public void setDuration(double lasting) {
		this.duration = lasting;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public double getStartTime() {
		return startTime;
	}
	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}
	public int getValign() {
		return valign;
	}
	public void setValign(int valign) {
		this.valign = valign;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public void setZ(int z) {
		this.z = z;
	}
	public double getFadeInTime() {
		return fadeInTime;
	}
	public void setFadeInTime(double fadeInTime) {
		this.fadeInTime = fadeInTime;
	}
	public double getFadeOutTime() {
		return fadeOutTime;
	}
	public void setFadeOutTime(double fadeOutTime) {
		this.fadeOutTime = fadeOutTime;
	}
	public boolean isKeepAspect() {
		return keepAspect;
	}
	public void setKeepAspect(boolean keepAspect) {
		this.keepAspect = keepAspect;
	}
	public double getLastTime() {
		if(duration!=-1){
			return startTime+duration;
		}else{
			return 0;
		}
	}
	/**
	 * Tests the half-open range [startTime, startTime + duration). With duration -1 that range is
	 * empty, which is why the writeFrame methods test for -1 before calling this.
	 */
	public boolean isInFrame(DougaPreference preference,int frame){
			double frameTime=((double)frame-1)/preference.getFps();
			if(frameTime>=startTime
				&&frameTime<startTime+duration){
				log.trace("intime:"+frameTime+" start="+startTime+" end="+(startTime+duration));
				return true;
			}
		return false;
	}
	public double getMoveWidth() {
		return moveWidth;
	}
	public void setMoveWidth(double moveWidth) {
		this.moveWidth = moveWidth;
	}
	public double getMoveHeight() {
		return moveHeight;
	}
	public void setMoveHeight(double moveHeight) {
		this.moveHeight = moveHeight;
	}
	public double getShearX() {
		return shearX;
	}
	public void setShearX(double shearX) {
		this.shearX = shearX;
	}
	public double getShearY() {
		return shearY;
	}
	public void setShearY(double shearY) {
		this.shearY = shearY;
	}
	public int getRotate() {
		return rotate;
	}
	public void setRotate(int rotate) {
		this.rotate = rotate;
	}
	public int getMoveRotate() {
		return moveRotate;
	}
	public void setMoveRotate(int move_rorate) {
		this.moveRotate = move_rorate;
	}
}

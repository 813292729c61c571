/*
 * Holds one set of script settings, each field with a default, read and written through getters
 * and setters named after the keys. Fields that may be absent use a sentinel: -1, or 0 for
 * duration. The parseX methods resolve a sentinel by returning the stored value when it counts as
 * set and the caller's fallback when not. clone gives an independent copy, so settings can be
 * copied and then changed without touching the source.
 */
package jp.quadevex.akjrcp.text_douga.parser;

import jp.quadevex.akjrcp.text_douga.item.TextItem;

/**
 * The keys a property line can set. start, fadein, fadeout, transparent, align and valign are -1
 * while unset, duration 0; parseX(value) gives the set value or the given one.
 */
public class TextDougaProperties implements Cloneable {
	private double line_fps = 2;
	private double line_duration = 0;
	/**
	 * The font name and size come from TextItem's constants, so both places share one default; the
	 * style default is the string "plain".
	 */
	private String font_name = TextItem.DEFAULT_FONT_NAME;
	private String font_style = "plain";
	private int font_size = TextItem.DEFAULT_FONT_SIZE;
	private boolean text_antialiase = true;
	private boolean text_draw_line = true;
	private boolean text_draw_border = true;
	private boolean text_draw_shadow = false;
	/**
	 * Colour fields are ints written in hex; the text defaults are 0xffffff for the line, 0x000000
	 * for border and shadow, and 0xffff00 for select.
	 */
	private int text_line_color = 0xffffff;
	private int text_border_color = 0x000000;
	private int text_select_color = 0xffff00;
	private int text_shadow_color = 0x000000;
	private int text_border_size = 1;
	private int text_shadow_x = 2;
	private int text_shadow_y = 2;
	private boolean overwrap_subtitle = false;
	private boolean noProgress = false;
	/**
	 * fadein, fadeout and transparent use -1 for unset; any value of 0 or above, 0 included,
	 * counts as set in their parseX methods.
	 */
	private double fadein = -1;
	private double fadeout = -1;
	private float transparent = (float)-1;
	/**
	 * duration uses 0 for unset instead of -1, because -1 is a real value meaning forever; start
	 * uses -1, so a start of 0 counts as set.
	 */
	private double duration = 0;
	private double start = -1;
	/**
	 * Fields x through move_rotate all default to 0 and have no unset sentinel, so callers cannot
	 * tell an explicit 0 from a missing value.
	 */
	private int x = 0;
	private int y = 0;
	private int z = 0;
	private int loop = 0;
	private int width = 0;
	private int height = 0;
	private int move_x = 0;
	private int move_y = 0;
	private int move_width = 0;
	private int move_height = 0;
	private double shear_x = 0;
	private double shear_y = 0;
	private int rotate = 0;
	private int move_rotate = 0;
	/**
	 * align and valign use -1 for unset and are resolved by parseAlign and parseValign.
	 */
	private int align = -1;
	private int valign = -1;
	/**
	 * timing and draw_type default to null rather than a string, so their readers must handle
	 * null.
	 */
	private String timing = null;
	private String text_type = "normal";
	private boolean keepAspect = true;
	private boolean fill = false;
	/**
	 * draw_size, draw_color and draw_antialiase keep their defaults of 1, 0xffffff and true even
	 * while draw_type is null.
	 */
	private String draw_type = null;
	private int draw_size = 1;
	private int draw_color = 0xffffff;
	private boolean draw_antialiase = true;

	/**
	 * super.clone makes a shallow copy, but every field is a primitive or a String, so the copy
	 * shares nothing mutable with this object. The class implements Cloneable, so the declared
	 * CloneNotSupportedException is never thrown, though callers must still handle it.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Example: transparent -1 with value 0.5 returns 0.5; transparent 0 returns 0 whatever the
	 * value.
	 */
	public float parseTransparent(float value) {
		return transparent >= 0 ? transparent : value;
	}
	/**
	 * Example: start -1 with value 3.0 returns 3.0; start 0 returns 0, because 0 counts as set.
	 */
	public double parseStartTime(double value) {
		return start >= 0 ? start : value;
	}
	/** 0 = unset; -1 (forever) counts as set. */
	public double parseDuration(double value) {
		// Example: duration 0 with value 5 returns 5; duration 3 returns 3; duration -1 returns
		// -1.
		return duration != 0 ? duration : value;
	}
	/**
	 * Fades follow the same rule: a fadein of 0 is kept, and the fallback is used only while
	 * fadein is negative.
	 */
	public double parseFadeIn(double value) {
		return fadein >= 0 ? fadein : value;
	}
	public double parseFadeOut(double value) {
		return fadeout >= 0 ? fadeout : value;
	}
	/**
	 * Example: align -1 with value 1 returns 1; align 2 returns 2.
	 */
	public int parseAlign(int value) {
		return align >= 0 ? align : value;
	}
	public int parseValign(int value) {
		return valign >= 0 ? valign : value;
	}

	public double getLine_fps() {
		return line_fps;
	}
	public void setLine_fps(double line_fps) {
		this.line_fps = line_fps;
	}
	public double getLine_duration() {
		return line_duration;
	}
	public void setLine_duration(double line_duration) {
		this.line_duration = line_duration;
	}
	public String getFont_name() {
		return font_name;
	}
	public void setFont_name(String font_name) {
		this.font_name = font_name;
	}
	public String getFont_style() {
		return font_style;
	}
	public void setFont_style(String font_style) {
		this.font_style = font_style;
	}
	public int getFont_size() {
		return font_size;
	}
	public void setFont_size(int font_size) {
		this.font_size = font_size;
	}
	public boolean isText_antialiase() {
		return text_antialiase;
	}
	public void setText_antialiase(boolean text_antialiase) {
		this.text_antialiase = text_antialiase;
	}
	public boolean isText_draw_line() {
		return text_draw_line;
	}
	public void setText_draw_line(boolean text_draw_line) {
		this.text_draw_line = text_draw_line;
	}
	public boolean isText_draw_border() {
		return text_draw_border;
	}
	public void setText_draw_border(boolean text_draw_border) {
		this.text_draw_border = text_draw_border;
	}
	public boolean isText_draw_shadow() {
		return text_draw_shadow;
	}
	public void setText_draw_shadow(boolean text_draw_shadow) {
		this.text_draw_shadow = text_draw_shadow;
	}
	public int getText_line_color() {
		return text_line_color;
	}
	public void setText_line_color(int text_line_color) {
		this.text_line_color = text_line_color;
	}
	public int getText_border_color() {
		return text_border_color;
	}
	public void setText_border_color(int text_border_color) {
		this.text_border_color = text_border_color;
	}
	public int getText_select_color() {
		return text_select_color;
	}
	public void setText_select_color(int text_select_color) {
		this.text_select_color = text_select_color;
	}
	public int getText_shadow_color() {
		return text_shadow_color;
	}
	public void setText_shadow_color(int text_shadow_color) {
		this.text_shadow_color = text_shadow_color;
	}
	public int getText_border_size() {
		return text_border_size;
	}
	public void setText_border_size(int text_border_size) {
		this.text_border_size = text_border_size;
	}
	public int getText_shadow_x() {
		return text_shadow_x;
	}
	public void setText_shadow_x(int text_shadow_x) {
		this.text_shadow_x = text_shadow_x;
	}
	public int getText_shadow_y() {
		return text_shadow_y;
	}
	public void setText_shadow_y(int text_shadow_y) {
		this.text_shadow_y = text_shadow_y;
	}
	public boolean isOverwrap_subtitle() {
		return overwrap_subtitle;
	}
	public void setOverwrap_subtitle(boolean overwrap_subtitle) {
		this.overwrap_subtitle = overwrap_subtitle;
	}
	public boolean isNoProgress() {
		return noProgress;
	}
	public void setNoProgress(boolean noProgress) {
		this.noProgress = noProgress;
	}
	/**
	 * Returns -1 while unset; use parseFadeIn to get a resolved value.
	 */
	public double getFadein() {
		return fadein;
	}
	public void setFadein(double fadein) {
		this.fadein = fadein;
	}
	public double getFadeout() {
		return fadeout;
	}
	public void setFadeout(double fadeout) {
		this.fadeout = fadeout;
	}
	public float getTransparent() {
		return transparent;
	}
	/**
	 * Any negative value, not only -1, reads as unset in parseTransparent.
	 */
	public void setTransparent(float transparent) {
		this.transparent = transparent;
	}
	/**
	 * Returns 0 while unset, which cannot be told apart from a set 0; parseDuration treats both as
	 * unset.
	 */
	public double getDuration() {
		return duration;
	}
	public void setDuration(double duration) {
		this.duration = duration;
	}
	public double getStart() {
		return start;
	}
	/**
	 * Setting a negative start, not only -1, makes it unset again for parseStartTime.
	 */
	public void setStart(double start) {
		this.start = start;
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
	public int getZ() {
		return z;
	}
	public void setZ(int z) {
		this.z = z;
	}
	public int getLoop() {
		return loop;
	}
	public void setLoop(int loop) {
		this.loop = loop;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getMove_x() {
		return move_x;
	}
	public void setMove_x(int move_x) {
		this.move_x = move_x;
	}
	public int getMove_y() {
		return move_y;
	}
	public void setMove_y(int move_y) {
		this.move_y = move_y;
	}
	public int getMove_width() {
		return move_width;
	}
	public void setMove_width(int move_width) {
		this.move_width = move_width;
	}
	public int getMove_height() {
		return move_height;
	}
	public void setMove_height(int move_height) {
		this.move_height = move_height;
	}
	public double getShear_x() {
		return shear_x;
	}
	public void setShear_x(double shear_x) {
		this.shear_x = shear_x;
	}
	public double getShear_y() {
		return shear_y;
	}
	public void setShear_y(double shear_y) {
		this.shear_y = shear_y;
	}
	public int getRotate() {
		return rotate;
	}
	public void setRotate(int rotate) {
		this.rotate = rotate;
	}
	public int getMove_rotate() {
		return move_rotate;
	}
	public void setMove_rotate(int move_rotate) {
		this.move_rotate = move_rotate;
	}
	public int getAlign() {
		return align;
	}
	/**
	 * Any negative align reads as unset in parseAlign.
	 */
	public void setAlign(int align) {
		this.align = align;
	}
	public int getValign() {
		return valign;
	}
	public void setValign(int valign) {
		this.valign = valign;
	}
	public String getTiming() {
		return timing;
	}
	public void setTiming(String timing) {
		this.timing = timing;
	}
	public String getText_type() {
		return text_type;
	}
	public void setText_type(String text_type) {
		this.text_type = text_type;
	}
	public boolean isKeepAspect() {
		return keepAspect;
	}
	public void setKeepAspect(boolean keepAspect) {
		this.keepAspect = keepAspect;
	}
	public boolean isFill() {
		return fill;
	}
	public void setFill(boolean fill) {
		this.fill = fill;
	}
	public String getDraw_type() {
		return draw_type;
	}
	public void setDraw_type(String draw_type) {
		this.draw_type = draw_type;
	}
	public int getDraw_size() {
		return draw_size;
	}
	public void setDraw_size(int draw_size) {
		this.draw_size = draw_size;
	}
	public int getDraw_color() {
		return draw_color;
	}
	public void setDraw_color(int draw_color) {
		this.draw_color = draw_color;
	}
	public boolean isDraw_antialiase() {
		return draw_antialiase;
	}
	public void setDraw_antialiase(boolean draw_antialiase) {
		this.draw_antialiase = draw_antialiase;
	}
}

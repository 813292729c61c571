/*
 * Turns a line-based script into a DougaSystem: each data line (URL, property, color, comment,
 * empty, file or text) is handled in order, filling lists of video, audio, item and effect data
 * that are then handed to the system's video and audio parts. A property line writes into a
 * working property set cloned from the defaults. The next content line reads that set, and
 * consumeProperty then resets it. A timeline cursor, currentTime, advances by line_fps after empty
 * lines and after text, color, image and drawing lines that give no start or noprogress. URLs are
 * resolved and downloaded before any line is dispatched, and media files are probed once through
 * ffmpeg and cached. At the end the playback length is settled from video, audio and item times,
 * and effect key frames are placed.
 */
package jp.quadevex.akjrcp.text_douga.parser;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.draw.DecoratedShapePainter;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFileInfomation;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.subtitle.srt.SRTList;
import jp.quadevex.akjrcp.subtitle.srt.SRTObject;
import jp.quadevex.akjrcp.subtitle.srt.SRTParser;
import jp.quadevex.akjrcp.text_douga.AudioData;
import jp.quadevex.akjrcp.text_douga.DougaPreference;
import jp.quadevex.akjrcp.text_douga.DougaSystem;
import jp.quadevex.akjrcp.text_douga.EffectData;
import jp.quadevex.akjrcp.text_douga.ItemData;
import jp.quadevex.akjrcp.text_douga.Messages;
import jp.quadevex.akjrcp.text_douga.VideoData;
import jp.quadevex.akjrcp.text_douga.audio.FileAudioData;
import jp.quadevex.akjrcp.text_douga.audio.ZeroAudioData;
import jp.quadevex.akjrcp.text_douga.effect.FillColorEffect;
import jp.quadevex.akjrcp.text_douga.effect.FillImageEffect;
import jp.quadevex.akjrcp.text_douga.effect.FrameImageEffect;
import jp.quadevex.akjrcp.text_douga.effect.VideoEffect;
import jp.quadevex.akjrcp.text_douga.item.AbstractItem;
import jp.quadevex.akjrcp.text_douga.item.ColorItem;
import jp.quadevex.akjrcp.text_douga.item.DrawingItem;
import jp.quadevex.akjrcp.text_douga.item.GifAnimeItem;
import jp.quadevex.akjrcp.text_douga.item.ImageItem;
import jp.quadevex.akjrcp.text_douga.item.KaraokeItem;
import jp.quadevex.akjrcp.text_douga.item.TextItem;
import jp.quadevex.akjrcp.text_douga.video.ColorVideoData;
import jp.quadevex.akjrcp.text_douga.video.CopyVideoData;
import jp.quadevex.akjrcp.text_douga.video.EffectableVideoData;
import jp.quadevex.akjrcp.text_douga.video.FileVideoData;
import jp.quadevex.akjrcp.text_douga.video.ImageVideoData;
import jp.quadevex.akjrcp.util.DownloadUtils;
import jp.quadevex.akjrcp.util.URLDownloader;
import jp.quadevex.akjrcp.util.YoutubeUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each parseTextDouga call replaces the four data lists and the DougaSystem. The defaults,
 * currentTime, the fade and transparency fallbacks and the file-info cache live on the instance
 * and carry over to the next call.
 */
public class SimpleParser {

	public static Log log = LogFactory.getLog(SimpleParser.class);

    /**
     * Root folder for downloaded URL lines; YouTube URLs are saved in its youtube.com subfolder,
     * other URLs where DownloadUtils places them.
     */
    private File downloadedDir;

    /**
     * Handed to the DougaSystem and to the FFMpegFLVParser that probes every media file.
     */
    private String ffmpegPath;

    /**
     * When a YouTube URL must be downloaded and this path is null, empty or names no existing
     * file, parseTextDouga throws before fetching it.
     */
    private String youtubeDLPath;

    private String pythonPath;

    /**
     * Pending property line that getProperty reads raw values from; consumeProperty sets it back
     * to null after each content line.
     */
    PropertyLine propertyLine = null;

    /**
     * Created fresh by parseTextDouga; updateExportFPS, updateExportSize, resetRect and inScreen
     * read its preferences, so they only work during a parse.
     */
    private DougaSystem dougaSystem;

    /**
     * Kept in script order, because parseTextDouga sums the clip times in this order to place
     * start and end effect key frames.
     */
    private List<VideoData> videoList;

    private List<AudioData> audioList;

    /**
     * Base folder for relative paths in the script, including the background image and
     * effect_image.
     */
    private File inputDir;

	/**
	 * Fallback transparency for text, image, directory, subtitle and drawing items when the line
	 * gives none; no property changes it.
	 */
	private float default_other_transparent = 1f;

    /**
     * Fallback transparency for color lines; a default_color_transparent property replaces it for
     * all later lines.
     */
    private float default_color_transparent = 0.85f;

    private double default_color_duration = 1;

    /**
     * Fade fallbacks for text and subtitle items, in seconds; the default_text_* properties
     * overwrite them for the rest of the script.
     */
    private double default_text_fadein = 0;

    private double default_text_fadeout = 0.05;

    /**
     * Fade fallbacks for single image lines; the default_image_* properties overwrite them for the
     * rest of the script.
     */
    private double default_image_fadein = 0.1;

    private double default_image_fadeout = 0.2;

    /**
     * Also scanned by getLastItemTime to bound endless media and by parseSubtitleFile to find text
     * that overlaps in time.
     */
    private List<ItemData> itemList;

    private List<EffectData> effectList;

    /**
     * Polled only during the two download passes of parseTextDouga; when set, the parse returns
     * null.
     */
    private boolean cancelling;

	/**
	 * Each Rectangle is used only as four numbers. resetRect moves x by 10 times (x minus y)
	 * pixels and y by 10 times (width minus height) pixels from the item's original position,
	 * trying the entries in array order.
	 */
	private Rectangle[] avoidSubtitleStrategies;

	private double exportFPS;

	private String exportSize;

    /**
     * Baseline values that every content line starts from; currentProperties is re-cloned from it
     * after each consumed line.
     */
    private TextDougaProperties defaultProperties = new TextDougaProperties();

    /**
     * Working copy for the current line: setProperties writes the pending line's values into it,
     * and the parse methods read their settings from it.
     */
    private TextDougaProperties currentProperties = null;

    /**
     * Builds the avoid-move table and starts currentProperties as a clone of the defaults; if
     * cloning fails only the trace is printed and currentProperties stays null.
     */
    public SimpleParser(String ffmpegPath) {
        this.ffmpegPath = ffmpegPath;
        initAvoidRect();
        try {
            this.currentProperties = (TextDougaProperties) defaultProperties
                    .clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Fills the move table in three groups: 128 vertical moves of 10 to 640 px alternating down
	 * and up, 16384 combined moves from a 64 by 64 grid, then 130 vertical moves of 640 to 1280
	 * px, 16642 entries in all.
	 */
	private void initAvoidRect() {
		List<Rectangle> rects = new ArrayList<Rectangle>();
		for (int i = 1; i <= 64; i++) {
			// Example: i=3 gives (0,0,3,0), which resetRect turns into a 30 px move down; the next
			// entry, (0,0,0,3), is a 30 px move up.
			rects.add(new Rectangle(0, 0, 1 * i, 0));
			rects.add(new Rectangle(0, 0, 0, 1 * i));
		}
		for (int i = -32; i < 32; i++) {
			for (int j = -32; j < 32; j++) {
				// Example: i=-32, j=-32 here gives (0,-32,0,-32), so x grows by 320 and y grows by
				// 320, a move right and down; the grid covers moves from -320 to 310 px on each
				// axis.
				rects.add(new Rectangle(0, j, 0, i));
				rects.add(new Rectangle(0, j, i, 0));
				rects.add(new Rectangle(j, 0, i, 0));
				rects.add(new Rectangle(j, 0, 0, i));
			}
		}
		for (int i = 64; i <= 128; i++) {
			rects.add(new Rectangle(0, 0, 1 * i, 0));
			rects.add(new Rectangle(0, 0, 0, 1 * i));
		}
		avoidSubtitleStrategies = rects.toArray(new Rectangle[rects.size()]);
	}

    /**
     * Adds the download root used when resolving URL lines; without it URL paths resolve against a
     * null parent.
     */
    public SimpleParser(String ffmpegPath, File downloadedDir) {
        this(ffmpegPath);
        this.downloadedDir = downloadedDir;
    }

    /**
     * Adds the interpreter and youtube-dl paths that are passed to every URLDownloader created for
     * a download.
     */
    public SimpleParser(String ffmpegPath, File downloadedDir,
            String pythonPath, String youtubeDLPath) {
        this(ffmpegPath, downloadedDir);
        this.pythonPath = pythonPath;
        this.youtubeDLPath = youtubeDLPath;
    }

    /**
     * Handles one property line. It may add a background video, silent audio or a drawing item at
     * once, updates the instance-wide fade, color and export settings, and either consumes the
     * line or leaves its values in currentProperties for the next content line.
     */
    public void parseProperty() throws IOException {
        boolean consume = false;
        String pline = null;
        if (propertyLine != null) {
            pline = propertyLine.getLine();
        }
        // A default line writes its values into defaultProperties, so every later line starts from
        // them.
        if (PropertyUtils.isDefaultAction(pline)) {
            // default =
            if (pline.indexOf("effect") != -1) {
                log.warn("now not support any effect properties");
            }
            // Returns without consuming: propertyLine stays set, so getProperty keeps answering
            // from this line until the next consumeProperty.
            setProperties(defaultProperties);
            try {
                this.currentProperties = (TextDougaProperties) defaultProperties
                        .clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return;
        }
        // Drops all stored defaults, then continues, so the rest of the line is handled as a
        // normal property line on top of fresh defaults.
        if (PropertyUtils.isRestoreDefaultAction(pline)) {
            // default -
            this.defaultProperties = new TextDougaProperties();
        }

        String video = getProperty("video");

        String audio = null;
        // Falls back to -1 when absent; the same value goes to the background video and to the
        // silence made below.
        double duration = PropertyUtils.getDoubleValue(
                getProperty("duration"), -1);
        log.info("video=" + video);
        VideoData videoData = null;
        // Three video forms are recognised: a color text, a path of file type 5 that must exist
        // (otherwise IOException), or the word copy; anything else is only logged and does not
        // consume the line.
        if (video != null) {
            if (ParserUtils.isColorText(video)) {
                int color = ParserUtils.toColor(video);
                videoData = new ColorVideoData(color);
                videoData.setDuration(duration);
                videoList.add(videoData);
                consume = true;
                log.info(videoData);
            } else if (ParserUtils.getFileType(video) == 5) {
                // image file
                String path = ParserUtils.toFilePath(inputDir, video);
                if (!new File(path).exists()) {
                    throw new IOException(path + " not found");
                }
                log.info("bgfile:" + path);
                videoData = new ImageVideoData(path);
                videoData.setDuration(duration);
                videoList.add(videoData);
                consume = true;
                log.info("ImageData added");
            } else if ("copy".equals(video)) {
                videoData = new CopyVideoData();
                videoData.setDuration(duration);
                videoList.add(videoData);
                consume = true;
            } else {
                log.warn("unknown video:" + video);
            }
        }
        audio = getProperty("audio");
        log.info("audio=" + audio);
        if (audio != null) {
            // Only silence is recognised; the zero audio is always listed on its own and is also
            // attached to the background video when this line made one.
            if (audio.equals("silence")) {
                ZeroAudioData zero = new ZeroAudioData();
                zero.setDuration(duration);
                if (videoData != null) {
                    videoData.setAudioData(zero);
                }
                audioList.add(zero);
                consume = true;
                log.info("silenseData added");
            }
        }
        // Re-clones the defaults and discards earlier values in currentProperties, so only values
        // applied later in this method (by addDrawingItem or the final setProperties) reach it.
        try {
            this.currentProperties = (TextDougaProperties) defaultProperties
                    .clone();
            log.info("currentProperties copied");
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // These change instance fields rather than currentProperties, so they affect every later
        // line until changed again, not only the next one.
        if (getProperty("default_text_fadein") != null) {
            this.default_text_fadein = PropertyUtils.getDoubleValue(getProperty("default_text_fadein"), default_text_fadein);
        }
        if (getProperty("default_text_fadeout") != null) {
            this.default_text_fadeout = PropertyUtils.getDoubleValue(getProperty("default_text_fadeout"), default_text_fadeout);
        }
        if (getProperty("default_image_fadein") != null) {
            this.default_image_fadein = PropertyUtils.getDoubleValue(getProperty("default_image_fadein"), default_image_fadein);
        }
        if (getProperty("default_image_fadeout") != null) {
            this.default_image_fadeout = PropertyUtils.getDoubleValue(getProperty("default_image_fadeout"), default_image_fadeout);
        }

		if (getProperty("default_color_duration") != null) {
			this.default_color_duration = PropertyUtils.getDoubleValue(
					getProperty("default_color_duration"), default_color_duration);
		}

		if (getProperty("default_color_transparent") != null) {
			this.default_color_transparent = PropertyUtils.getFloatValue(
					getProperty("default_color_transparent"),
					default_color_transparent);
		}

        // Falls back to 0 when unparsable and is applied to both the video and the audio
        // preferences.
        if (getProperty("export_fps") != null) {
        	double exportFPS = PropertyUtils.getDoubleValue(getProperty("export_fps"), 0);
            updateExportFPS(exportFPS);
        }
        if (getProperty("export_size") != null) {
        	String exportSize = PropertyUtils.getStringValue(getProperty("export_size"),null);
            updateExportSize(exportSize);
        }
        // Moves the timeline cursor directly; for example currentTime 4.0 with progress=2.5 gives
        // 6.5.
        if (getProperty("progress") != null) {
        	double extraProgress = PropertyUtils.getDoubleValue(getProperty("progress"), 0);
            currentTime += extraProgress;
        }
        // A draw line creates its drawing item at once from this line's values.
        if (ParserUtils.isDrawText(pline)) {
            addDrawingItem(currentProperties);
            consume = true;
        }
        // A line that created something is consumed so its values do not leak further. Otherwise
        // its values go into currentProperties and propertyLine is kept, so the next content line
        // sees both the parsed and the raw values.
        if (consume) {
            consumeProperty();
        } else {
            setProperties(this.currentProperties);
        }
    }

    /**
     * Builds a shape item from the draw_* values: draw_type line maps to 2, oval to 1, and
     * anything else, including absent, to 0. Transparency falls back to 1, fades to 0 and duration
     * to getDefaultDuration.
     */
    private void addDrawingItem(TextDougaProperties properties) {
        // The caller passes currentProperties, so writing the line's values here makes the reads
        // below see them.
        setProperties(properties);
        DrawingItem item = new DrawingItem();
        item.setFill(properties.isFill());
        item.setLineSize(properties.getDraw_size());
        item.setColor(properties.getDraw_color());
        if ("line".equals(properties.getDraw_type())) {
            item.setDrawType(2);
        } else if ("oval".equals(properties.getDraw_type())) {
            item.setDrawType(1);
        } else {
            item.setDrawType(0);
        }
        float transparent = currentProperties.parseTransparent(default_other_transparent);
        double start = this.currentProperties.parseStartTime(-1);
        double duration = this.currentProperties.parseDuration(getDefaultDuration());
        double fadein = this.currentProperties.parseFadeIn(0);
        double fadeout = this.currentProperties.parseFadeOut(0);
        boolean noprogress = this.currentProperties.isNoProgress();
        // Example: start=3 places the item at 3 s and leaves currentTime alone; with no start it
        // goes at currentTime, and progressTime then moves the cursor by line_fps.
        if (start >= 0) {
            log.info("text start>=0 && noprogress");
            item.setStartTime(start);
            noprogress = true;
        } else {
            item.setStartTime(this.currentTime);
        }
        item.setTransparent(transparent);
        item.setMoveX(this.currentProperties.getMove_x());
        item.setMoveY(this.currentProperties.getMove_y());
        item.setMoveWidth(this.currentProperties.getMove_width());
        item.setMoveHeight(this.currentProperties.getMove_height());

        item.setDuration(duration);
        item.setFadeInTime(fadein);
        item.setFadeOutTime(fadeout);
        // Align 2 and valign 3 are used when the line sets none. loadProperty must run before
        // setUpItem, or the zero bounds from the constructor would be applied.
        ItemLocationAndAlign ia = new ItemLocationAndAlign(0, 0, 0, 0, 0,
                2, 3, true);
        ia.loadProperty();
        ia.setUpItem(item);
        item.setAntialiase(currentProperties.isDraw_antialiase());
        itemList.add(item);
        if (!noprogress) {
            progressTime();
        }
    }

    /**
     * Copies each key present on the pending line into properties, parsing it with the matching
     * defaultProperties value as fallback; absent keys leave properties unchanged. Fade and
     * transparency fallbacks held in instance fields and effect keys are not handled here.
     */
    private void setProperties(TextDougaProperties properties) {
        if (getProperty("line_fps") != null) {
            properties.setLine_fps(PropertyUtils.getDoubleValue(
                    getProperty("line_fps"), defaultProperties.getLine_fps()));
        }
        if (getProperty("line_duration") != null) {
            properties.setLine_duration(PropertyUtils.getDoubleValue(
                    getProperty("line_duration"), defaultProperties.getLine_duration()));
        }
        if (getProperty("font_name") != null) {
            properties.setFont_name(PropertyUtils.getStringValue(
                    getProperty("font_name"), defaultProperties.getFont_name()));
        }
        if (getProperty("font_style") != null) {
            properties.setFont_style(PropertyUtils.getStringValue(
                    getProperty("font_style"),
                    defaultProperties.getFont_style()));
        }
        if (getProperty("font_size") != null) {
            properties.setFont_size(PropertyUtils.getIntValue(
                    getProperty("font_size"), defaultProperties.getFont_size()));
        }
        if (getProperty("text_antialiase") != null) {
            properties.setText_antialiase(PropertyUtils.getBooleanValue(
                    getProperty("text_antialiase"),
                    defaultProperties.isText_antialiase()));
        }
        if (getProperty("text_draw_line") != null) {
            properties.setText_draw_line(PropertyUtils.getBooleanValue(
                    getProperty("text_draw_line"),
                    defaultProperties.isText_draw_line()));
        }
        if (getProperty("text_draw_border") != null) {
            properties.setText_draw_border(PropertyUtils.getBooleanValue(
                    getProperty("text_draw_border"),
                    defaultProperties.isText_draw_border()));
        }
        if (getProperty("text_draw_shadow") != null) {
            properties.setText_draw_shadow(PropertyUtils.getBooleanValue(
                    getProperty("text_draw_shadow"),
                    defaultProperties.isText_draw_shadow()));
        }
        // --colors
        if (getProperty("text_line_color") != null) {
            properties.setText_line_color(PropertyUtils.getColorValue(
                    getProperty("text_line_color"),
                    defaultProperties.getText_line_color()));
        }
        if (getProperty("text_border_color") != null) {
            properties.setText_border_color(PropertyUtils.getColorValue(
                    getProperty("text_border_color"),
                    defaultProperties.getText_border_color()));
        }
        if (getProperty("text_select_color") != null) {
            properties.setText_select_color(PropertyUtils.getColorValue(
                    getProperty("text_select_color"),
                    defaultProperties.getText_select_color()));
        }
        if (getProperty("text_shadow_color") != null) {
            properties.setText_shadow_color(PropertyUtils.getColorValue(
                    getProperty("text_shadow_color"),
                    defaultProperties.getText_shadow_color()));
        }
        // --int values
        if (getProperty("text_border_size") != null) {
            properties.setText_border_size(PropertyUtils.getIntValue(
                    getProperty("text_border_size"),
                    defaultProperties.getText_border_size()));
        }
        if (getProperty("text_shadow_x") != null) {
            properties.setText_shadow_x(PropertyUtils.getIntValue(
                    getProperty("text_shadow_x"),
                    defaultProperties.getText_shadow_x()));
        }
        if (getProperty("text_shadow_y") != null) {
            properties.setText_shadow_y(PropertyUtils.getIntValue(
                    getProperty("text_shadow_y"),
                    defaultProperties.getText_shadow_y()));
        }
        if (getProperty("overwrap_subtitle") != null) {
            properties.setOverwrap_subtitle(PropertyUtils.getBooleanValue(
                    getProperty("overwrap_subtitle"),
                    defaultProperties.isOverwrap_subtitle()));
        }
        if (getProperty("noprogress") != null) {
            properties.setNoProgress(PropertyUtils.getBooleanValue(
                    getProperty("noprogress"),
                    defaultProperties.isNoProgress()));
        }

        if (getProperty("fadein") != null) {
            properties.setFadein(PropertyUtils.getDoubleValue(
                    getProperty("fadein"), defaultProperties.getFadein()));
        }
        if (getProperty("fadeout") != null) {
            properties.setFadeout(PropertyUtils.getDoubleValue(
                    getProperty("fadeout"), defaultProperties.getFadeout()));
        }
        if (getProperty("transparent") != null) {
            // Transparency is parsed with getPersentFloatValue, unlike the plain float parsing of
            // the other numeric keys.
            properties.setTransparent(PropertyUtils.getPersentFloatValue(
                    getProperty("transparent"),
                    defaultProperties.getTransparent()));
        }
        if (getProperty("duration") != null) {
            properties.setDuration(PropertyUtils.getDoubleValue(
                    getProperty("duration"), defaultProperties.getDuration()));
        }

        if (getProperty("start") != null) {
            properties.setStart(PropertyUtils.getDoubleValue(
                    getProperty("start"), defaultProperties.getStart()));
        }

        if (getProperty("x") != null) {
            properties.setX(PropertyUtils.getIntValue(getProperty("x"),
                    defaultProperties.getX()));
        }
        if (getProperty("y") != null) {
            properties.setY(PropertyUtils.getIntValue(getProperty("y"),
                    defaultProperties.getY()));
        }
        if (getProperty("z") != null) {
            properties.setZ(PropertyUtils.getIntValue(getProperty("z"),
                    defaultProperties.getZ()));
        }

        if (getProperty("loop") != null) {
            properties.setLoop(PropertyUtils.getIntValue(getProperty("loop"),
                    defaultProperties.getLoop()));
        }

        if (getProperty("width") != null) {
            properties.setWidth(PropertyUtils.getIntValue(
                    getProperty("width"), defaultProperties.getWidth()));
        }
        if (getProperty("height") != null) {
            properties.setHeight(PropertyUtils.getIntValue(
                    getProperty("height"), defaultProperties.getHeight()));
        }
        if (getProperty("move_x") != null) {
            properties.setMove_x(PropertyUtils.getIntValue(
                    getProperty("move_x"), defaultProperties.getMove_x()));
        }
        if (getProperty("move_y") != null) {
            properties.setMove_y(PropertyUtils.getIntValue(
                    getProperty("move_y"), defaultProperties.getMove_y()));
        }
        // The script keys move_w and move_h fill the move width and move height.
        if (getProperty("move_w") != null) {
            properties.setMove_width(PropertyUtils.getIntValue(
                    getProperty("move_w"), defaultProperties.getMove_width()));
        }
        if (getProperty("move_h") != null) {
            properties.setMove_height(PropertyUtils.getIntValue(
                    getProperty("move_h"), defaultProperties.getMove_height()));
        }
        if (getProperty("shear_x") != null) {
            properties.setShear_x(PropertyUtils.getDoubleValue(
                    getProperty("shear_x"), defaultProperties.getShear_x()));
        }
        if (getProperty("shear_y") != null) {
            properties.setShear_y(PropertyUtils.getDoubleValue(
                    getProperty("shear_y"), defaultProperties.getShear_y()));
        }
        if (getProperty("move_rotate") != null) {
            properties.setMove_rotate(PropertyUtils.getIntValue(
                    getProperty("move_rotate"),
                    defaultProperties.getMove_rotate()));
        }
        if (getProperty("rotate") != null) {
            properties.setRotate(PropertyUtils.getIntValue(
                    getProperty("rotate"), defaultProperties.getRotate()));
        }

        // Unrecognised text keeps the default's align, not the current one. Example: align=right
        // stores 3, while align=middle falls back, because middle is accepted only for valign.
        if (getProperty("align") != null) {
            String avalue = PropertyUtils.getStringValue(
                    getProperty("align"), "");
            int align = defaultProperties.getAlign();
            if (avalue.equals("center")) {
                align = 2;
            } else if (avalue.equals("left")) {
                align = 1;
            } else if (avalue.equals("right")) {
                align = 3;
            }
            properties.setAlign(align);
        }
        // center and middle both give 2, top gives 1 and bottom gives 3; anything else keeps the
        // default's valign.
        if (getProperty("valign") != null) {
            String vvalue = PropertyUtils.getStringValue(getProperty("valign"),"");
            int valign = defaultProperties.getValign();
            if (vvalue.equals("center")) {
                valign = 2;
            } else if (vvalue.equals("middle")) {
                valign = 2;
            } else if (vvalue.equals("top")) {
                valign = 1;
            } else if (vvalue.equals("bottom")) {
                valign = 3;
            }
            properties.setValign(valign);
        }

        if (getProperty("timing") != null) {
            properties.setTiming(PropertyUtils.getStringValue(
                    getProperty("timing"), defaultProperties.getTiming()));
        }
        if (getProperty("text_type") != null) {
            properties.setText_type(PropertyUtils.getStringValue(getProperty("text_type"), defaultProperties.getText_type()));
        }
        if (getProperty("keepaspect") != null) {
            properties.setKeepAspect(PropertyUtils.getBooleanValue(getProperty("keepaspect"), defaultProperties.isKeepAspect()));
        }

        if (getProperty("fill") != null) {
            properties.setFill(PropertyUtils.getBooleanValue(getProperty("fill"), defaultProperties.isFill()));
        }
        if (getProperty("draw_type") != null) {
            properties.setDraw_type(PropertyUtils.getStringValue(getProperty("draw_type"), defaultProperties.getDraw_type()));
        }
        if (getProperty("draw_size") != null) {
            properties.setDraw_size(PropertyUtils.getIntValue(getProperty("draw_size"), defaultProperties.getDraw_size()));
        }
        if (getProperty("draw_color") != null) {
            properties.setDraw_color(PropertyUtils.getColorValue(getProperty("draw_color"), defaultProperties.getDraw_color()));
        }
        if (getProperty("draw_antialiase") != null) {
            properties.setDraw_antialiase(PropertyUtils.getBooleanValue(getProperty("draw_antialiase"), defaultProperties.isDraw_antialiase()));
        }
    }

    /**
     * Both systems get the same fps; when parseTextDouga was given one shared preference, both
     * calls write to the same object.
     */
    private void updateExportFPS(double fps) {
        dougaSystem.getVideoSystem().getDougaPreference().setFps(fps);
        dougaSystem.getAudioSystem().getDougaPreference().setFps(fps);
    }

    /**
     * A null size is ignored, and a size that FFMpegUtils cannot split leaves both preferences
     * unchanged; index 0 is the width and index 1 the height.
     */
    private void updateExportSize(String size) {
        if (size==null) {
            return;
        }
        int[] w_h = FFMpegUtils.sizeToWidthHeight(size);
        if (w_h != null) {
            dougaSystem.getVideoSystem().getDougaPreference().setWidth(
                    w_h[0]);
            dougaSystem.getVideoSystem().getDougaPreference().setHeight(
                    w_h[1]);
            dougaSystem.getAudioSystem().getDougaPreference().setWidth(
                    w_h[0]);
            dougaSystem.getAudioSystem().getDougaPreference().setHeight(
                    w_h[1]);
        }
    }

    /**
     * Timeline cursor in seconds where the next item starts by default. parseTextDouga never
     * resets it, so a reused parser continues from where the previous script ended.
     */
    double currentTime = 0;

    /**
     * When true, the download pass fetches every URL again, even if a non-empty file is already
     * saved.
     */
    private boolean redownload;

    /**
     * Steps by the current line's line_fps, so a property line that sets line_fps changes only the
     * step taken after its own content line.
     */
    public void progressTime() {
        this.currentTime += currentProperties.getLine_fps();
    }


	/**
	 * FileReader reads the whole script with the platform default charset, and relative paths
	 * resolve against the script's own folder.
	 */
	public DougaSystem parseTextDouga(File textd) throws IOException {
		String text = IOUtils.toString(new FileReader(textd));
		return parseTextDouga(text, textd.getParentFile());
	}

	/**
	 * With no preference given, the video and audio systems keep the preferences they were created
	 * with.
	 */
	public DougaSystem parseTextDouga(String text, File dir) throws IOException {
		return parseTextDouga(text, dir, null);
	}

    /**
     * Runs in fixed phases: reset state, split the text into data lines, resolve URL paths,
     * download missing files, dispatch every line in order, register the collected data, settle
     * the play length, place effect key frames, and finally reject totals over 3600 seconds.
     * Returns null when cancelled during either download pass.
     */
    public DougaSystem parseTextDouga(String text, File dir,DougaPreference preference)
            throws IOException {
        this.inputDir = dir;

        dougaSystem = new DougaSystem();

        // A given preference replaces both systems' preferences with the same object.
        if (preference != null) {
        	dougaSystem.getVideoSystem().setDougaPreference(preference);
			dougaSystem.getAudioSystem().setDougaPreference(preference);
        }
        dougaSystem.setFfmpegPath(ffmpegPath);
        videoList = new ArrayList<VideoData>();
        audioList = new ArrayList<AudioData>();
        itemList = new ArrayList<ItemData>();
        effectList = new ArrayList<EffectData>();

        DataLine[] dataLines = ParserUtils.parseDataLines(inputDir, text);
		int downloadItem = 0;

        // download URLData
        URLLine urlLine;
        // The first pass only fixes each URL line's local path: YouTube URLs map to an FLV name
        // under downloadedDir/youtube.com, and other URLs to the path DownloadUtils chooses.
        for (int i = 0; i < dataLines.length; i++) {
            if (dataLines[i] instanceof URLLine) {
                urlLine = (URLLine) dataLines[i];
				if (YoutubeUtils.isYoutubeVideoURL(urlLine.getLine())) {
					urlLine.setAbsolutePath(new File(new File(downloadedDir,"youtube.com"),
							YoutubeUtils
									.toFLVFileName(new URL(urlLine.getLine()))).getAbsolutePath());
				} else {
					File savedFile = DownloadUtils.toDownloadFile(downloadedDir,
							new URL(urlLine.getLine()));
					urlLine.setAbsolutePath(savedFile.getAbsolutePath());
                }
				downloadItem++;
			}
			// Checked after each line, so a cancel stops the parse before anything is built.
			if (cancelling) {
				return null;
			}
		}
		File saveFile;

        // The second pass fetches a file when it is missing, empty or redownload is set, creating
        // parent folders first. The downloader is kept in a field while it runs so setCancelling
        // can stop it.
        for (int i = 0; i < dataLines.length; i++) {
            if (dataLines[i] instanceof URLLine) {
                urlLine = (URLLine) dataLines[i];
				saveFile = new File(urlLine.getAbsolutePath());
				if (!saveFile.exists() || saveFile.length()<=0
						|| redownload) {
                    // need download
					if ((youtubeDLPath==null||youtubeDLPath.length()==0
							|| !new File(youtubeDLPath).exists())
							&& YoutubeUtils.isYoutubeVideoURL(urlLine
                            .getLine())) {
                        DougaSystem.dougaLogger
                                .error(Messages
                                        .getString("textdouga.need_youtubedl"));
                        throw new IOException("youtube dl not found");
                    }
					DougaSystem.dougaLogger.info(Messages
							.getString("textdouga.start_download")
							+ ":" + urlLine.getLine());
					downloader = new URLDownloader();
					downloader.setPythonPath(pythonPath);
					downloader.setYoutubeDLPath(youtubeDLPath);
					saveFile.getParentFile().mkdirs();
                    downloader.download(new URL(urlLine.getLine()),
							saveFile);
					DougaSystem.dougaLogger.info(Messages
							.getString("textdouga.finish_download") + ":"
							+ saveFile.getName());
                    downloader = null;
                }
                if (cancelling) {
                    return null;
                }
            }
        }

        for (int i = 0; i < dataLines.length; i++) {
            log.info("item:" + dataLines[i]);

        }
        // Created before dispatch because parseFileInfomation needs it; calling parseVideoFile or
        // parseAudioFile before parseTextDouga would find it null.
        fileInfoParser = new FFMpegFLVParser(ffmpegPath);

        // Each content line is followed by consumeProperty, so a property line affects only the
        // next content line. Property lines are not consumed here, and comment lines leave the
        // pending properties in place for the line after them.
        for (int i = 0; i < dataLines.length; i++) {
            if (dataLines[i] instanceof URLLine) {
                urlLine = (URLLine) dataLines[i];

                parseURLLine(urlLine);
                consumeProperty();
            } else if (dataLines[i] instanceof PropertyLine) {
                propertyLine = (PropertyLine) dataLines[i];
                parseProperty();
            } else if (dataLines[i] instanceof ColorLine) {
                parseColorLine((ColorLine) dataLines[i]);
                consumeProperty();
            } else if (dataLines[i] instanceof CommentLine) {
                // comment
                log.info(dataLines[i]);
            } else if (dataLines[i] instanceof EmptyLine) {
                // An empty line advances the timeline by one step and adds nothing.
                progressTime();
                // empty
                consumeProperty();
            } else if (dataLines[i] instanceof FileLine) {
                FileLine fileLine = (FileLine) dataLines[i];
                parseFileLine(fileLine);
                consumeProperty();
            } else if (dataLines[i] instanceof TextLine) {
                parseTextLine((TextLine) dataLines[i]);
                consumeProperty();
            }
        }

        // add resource
        double totalVideo = 0;
        double totalAudio = 0;

		for (VideoData data : videoList) {
			dougaSystem.getVideoSystem().addVideoData(data);

			if (totalVideo != -1) {
				double v = data.getTotalTime();
                if (v != -1) {
                    totalVideo += (v);
                } else {
                    totalVideo = -1;
                }
            }
        }
		for (AudioData data : audioList) {
			dougaSystem.getAudioSystem().addAudioData(data);
            if (totalAudio != -1) {
				double v = data.getTotalTime();
                if (v != -1) {
                    totalAudio += (v);
                } else {
                    totalAudio = -1;
                }
            }
        }
		for (ItemData data : itemList) {
			dougaSystem.getVideoSystem().addItemData(data);

        }
		for (EffectData data : effectList) {
			dougaSystem.getVideoSystem().addEffectData(data);

        }

        log.info("videoDatas:"
                + dougaSystem.getVideoSystem().getVideoDatas().length);

        VideoData[] videos = dougaSystem.getVideoSystem().getVideoDatas();
        for (int i = 0; i < videos.length; i++) {
            System.out.println("(" + (i + 1) + ")" + videos[i]);
        }

        log.info("audioDatas:"
                + dougaSystem.getAudioSystem().getAudioDatas().length);
        AudioData[] audios = dougaSystem.getAudioSystem().getAudioDatas();
        for (int i = 0; i < audios.length; i++) {
            System.out.println("(" + (i + 1) + ")" + audios[i]);
        }

        log.info("itemDatas:"
                + dougaSystem.getVideoSystem().getSortedItemDatas().length);
        ItemData[] items = dougaSystem.getVideoSystem().getSortedItemDatas();
        for (int i = 0; i < items.length; i++) {
            System.out.println("(" + (i + 1) + ")" + items[i]);
        }

        log.info("videoLength:" + totalVideo);
        log.info("audioLength:" + totalAudio);

        // connect videoData if needed
        if (totalVideo == 0 && totalAudio == 0) {
            // figure out maxTime of items
            double lastTime = getLastItemTime();
            // With no video and no audio but timed items, a color-0 video without end is added and
            // totalVideo becomes -1, so the branch below caps the video at the last item's end.
            if (lastTime > 0) {
                ColorVideoData data = new ColorVideoData(0);
                data.setDuration(-1);
                dougaSystem.getVideoSystem().addVideoData(data);
                totalVideo = -1;
            }
		}
		// Settles the end. Both endless: both stop at the last item, or fail if there are none.
		// Endless video: it stops at the audio total, or at the last item when there is no audio.
		// Endless audio: it stops at the video total, or a color video as long as the last item is
		// added. No video but audio and items: a color video as long as the audio is added.
		if (totalVideo == -1
				&& totalAudio == -1) {
            // both play forever: stop at the last item
            double lastTime = getLastItemTime();
            if (lastTime == 0) {
                throw new IOException("audio & video both play forever");
            } else {
                dougaSystem.getVideoSystem().setMaxTime(lastTime);
                dougaSystem.getAudioSystem().setMaxTime(lastTime);
			}
		} else if (totalVideo == -1) {
			if (totalAudio == 0) {
				double lastTime = getLastItemTime();
				if (lastTime == 0) {
					throw new IOException("forever play video need audio");
				}
				dougaSystem.getVideoSystem().setMaxTime(lastTime);
			} else {
				// Example: an endless background with 95.5 s of audio caps the video at 95.5 s.
				dougaSystem.getVideoSystem().setMaxTime(totalAudio);
			}
		} else if (totalAudio == -1) {
			if (totalVideo == 0) {
				double lastTime = getLastItemTime();
				if (lastTime == 0) {
					throw new IOException("forever play audio need video");
				}
				ColorVideoData data = new ColorVideoData(0);
				data.setDuration(lastTime);
				dougaSystem.getVideoSystem().addVideoData(data);
				dougaSystem.getAudioSystem().setMaxTime(lastTime);
			} else {
				dougaSystem.getAudioSystem().setMaxTime(totalVideo);
			}
		} else if (totalVideo == 0) {
			double lastTime = getLastItemTime();
			if (lastTime > 0) {
				log.info("audio and item data:add video");
				ColorVideoData data = new ColorVideoData(0);
				data.setDuration(totalAudio);
				dougaSystem.getVideoSystem().addVideoData(data);
				totalVideo = totalAudio;
            }
        }
        log.info("totalAudio:=" + totalAudio + " totalVideo=" + totalVideo);

        // category EffectData
        Iterator<VideoData> tmpIter = videoList.iterator();
        EffectableVideoData effectable;
        // This local currentTime shadows the field; the timeline cursor itself is not changed by
        // this loop.
        double currentTime = 0;
        double fps = dougaSystem.getVideoSystem().getDougaPreference().getFps();
        int keyFrame;
        while (tmpIter.hasNext()) {
            VideoData data = tmpIter.next();
            effectable = null;
            if (data instanceof EffectableVideoData) {
                effectable = (EffectableVideoData) data;
            }
            if (effectable != null && effectable.getStartEffect() != null) {
                keyFrame = (int) ((currentTime * fps) + 1);
                effectable.getStartEffect().setKeyFrame(keyFrame);
                System.out.println("start:" + keyFrame);
            }
            double v = data.getTotalTime();
            if (v != -1) {
                int frames = (int) (v * fps);
                System.out
                        .println("v="
                                + v
                                + ",fps="
                                + dougaSystem.getVideoSystem()
                                        .getDougaPreference().getFps() + " = "
                                + (v * dougaSystem.getVideoSystem()
                                        .getDougaPreference().getFps()));
                System.out.println("frames=" + frames + "," + data);
                currentTime += v;

                if (effectable != null && effectable.getEndEffect() != null) {
                    keyFrame = (int) ((currentTime * fps) + 1);
                    effectable.getEndEffect().setKeyFrame(keyFrame);
                    System.out.println("end:" + keyFrame);
                }
            } else {
                // An endless clip gets an end key frame of (maxTime minus elapsed) times fps,
                // without the +1, and the walk stops there. Example: maxTime 60, elapsed 20, at 30
                // fps gives 1200.
                double duration = dougaSystem.getVideoSystem().getMaxTime()
                        - currentTime;
				keyFrame = (int) (((float) duration) * fps);
                if (effectable != null && effectable.getEndEffect() != null) {
                    effectable.getEndEffect().setKeyFrame(keyFrame);
                    System.out.println("end:" + keyFrame);
                }
                break;
            }
        }

        log.info("effectDatas:"
                + dougaSystem.getVideoSystem().getEffectDatas().length);
        EffectData[] effects = dougaSystem.getVideoSystem().getEffectDatas();
        for (int i = 0; i < effects.length; i++) {
            System.out.println("(" + (i + 1) + ")" + effects[i]);
        }
        // reject over one hour
        if (totalVideo > (1 * 60 * 60) || totalAudio > (1 * 60 * 60)) {
            throw new IOException(
                    "audio or video is too long ,now support under 30 minute for safety");
        }
        return dougaSystem;
    }

	/**
	 * Largest getLastTime over all items, or 0 when there are no items; callers read 0 as nothing
	 * that could bound the length.
	 */
	private double getLastItemTime() {
		double last = 0;
		for (ItemData data : itemList) {
			last = Math.max(last, data.getLastTime());
        }
        return last;
    }

    /**
     * A color overlay starts at the stored start or at currentTime and lasts getDefaultDuration
     * unless a duration is set. It uses default_color_transparent and 0.2 s fades by default.
     */
    private void parseColorLine(ColorLine line) {
        double start = currentProperties.parseStartTime(currentTime);
        double duration = currentProperties.parseDuration(getDefaultDuration());
		float transparent = currentProperties.parseTransparent(default_color_transparent);
        double fadein = currentProperties.parseFadeIn(0.2);
        double fadeout = currentProperties.parseFadeOut(0.2);
        ColorItem item = new ColorItem(line.getColor(), transparent);

        item.setStartTime(start);
        item.setDuration(duration);
        item.setFadeInTime(fadein);
        item.setFadeOutTime(fadeout);
        itemList.add(item);
        processProgressTime();
    }

    /**
     * Used by color and image lines, which test the stored start value, whereas text and drawing
     * lines test the start they parsed.
     */
    private void processProgressTime() {
        // if noprogress = false && start<0 then progress
        if (!currentProperties.isNoProgress()
                && currentProperties.getStart() < 0) {
            progressTime();
        }
    }

    /**
     * Relies on the absolute path set in parseTextDouga's first pass; only types 1, 2 and 5 are
     * handled, and a URL of any other type adds nothing.
     */
    public void parseURLLine(URLLine urlLine) throws IOException {
        String path = urlLine.getAbsolutePath();
        int type = ParserUtils.getFileType(urlLine.getAbsolutePath());
        if (type == 1) {
            parseVideoFile(new File(path));
        } else if (type == 2) {
            parseAudioFile(new File(path));
        } else if (type == 5) {
            parseImageFile(new File(path));
        }
    }

    /**
     * Start defaults to 0; duration and loop are taken as stored in currentProperties. The
     * logical length comes from the file's probed duration.
     */
    public void parseAudioFile(File file) {
        // Duration and loop are passed on as stored, with no fallback; the probe goes through the
        // cache, so a file used twice is probed only once.
        double start = currentProperties.parseStartTime(0);
        double duration = currentProperties.getDuration();
        int loop = currentProperties.getLoop();
        FFMpegFileInfomation info = parseFileInfomation(file);
        FileAudioData adata = new FileAudioData(file.getAbsolutePath());
        adata.setStartTime(start);
        adata.setDuration(duration);
        adata.setLoop(loop);
        adata.setLogicalTime(FFMpegUtils.timeToDouble(info.getDuration()));
        audioList.add(adata);
    }

    /**
     * Keyed by absolute path and never cleared, so probe results are reused across parseTextDouga
     * calls on the same parser.
     */
    private Map<String, FFMpegFileInfomation> fileInfoMap = new HashMap<String, FFMpegFileInfomation>();

    private FFMpegFLVParser fileInfoParser;

    /**
     * Non-null only while a download runs, which lets setCancelling stop it from another caller.
     */
    private URLDownloader downloader;

    /**
     * Probes a path the first time it is asked for and stores the result; a null result finds no
     * stored value next time and is probed again.
     */
    private FFMpegFileInfomation parseFileInfomation(File file) {
        Object o = fileInfoMap.get(file.getAbsolutePath());
        if (o == null) {
            o = fileInfoParser.parseFile(file);
            fileInfoMap.put(file.getAbsolutePath(), (FFMpegFileInfomation) o);
        }
        return (FFMpegFileInfomation) o;
    }

    /**
     * Adds a file video and, if the file has sound, a matching audio entry linked to it, both
     * sharing start, duration and loop. novideo or noaudio disables its half just by being
     * present, whatever its value. Asking for video from a file with no video stream throws;
     * missing audio only logs a warning.
     */
    public void parseVideoFile(File file) throws IOException {
        double start = currentProperties.parseStartTime(0);
        double duration = currentProperties.getDuration();
        int loop = currentProperties.getLoop();

        boolean addVideo = true;
        boolean addAudio = true;

        String v = getProperty("novideo");
        String a = getProperty("noaudio");
        if (a != null)
            addAudio = false;
        if (v != null)
            addVideo = false;

        FFMpegFileInfomation info = parseFileInfomation(file);
        FileVideoData fdata = null;
        if (addVideo) {
            if (!info.isHaveVideo()) {
                System.out.println(fileInfoParser.getLogText());
                throw new IOException("no video wrong file:");
            }
            fdata = new FileVideoData(file.getAbsolutePath());
            fdata.setStartTime(start);
            fdata.setDuration(duration);
            fdata.setLoop(loop);
            videoList.add(fdata);

            fdata.setLogicalTime(FFMpegUtils.timeToDouble(info.getDuration()));
            // Effects are read only when the video half is added; with novideo the effect keys are
            // ignored.
            parseVideoEffect(fdata);
        }
        if (addAudio) {
            if (info.isHaveAudio()) {
                FileAudioData adata = new FileAudioData(file.getAbsolutePath());
                adata.setStartTime(start);
                adata.setDuration(duration);
                adata.setLoop(loop);

                adata.setLogicalTime(FFMpegUtils.timeToDouble(info
                        .getDuration()));
                audioList.add(adata);
                if (fdata != null) {
                    fdata.setAudioData(adata);
                }
            } else {
                log.warn("this video has no audio:" + file.getAbsolutePath());
            }
        }
    }

    /**
     * Reads effect keys straight from the property line. effect codes 2 (fill color) and 3 (image)
     * build a general effect with mode -1. start_effect also accepts 1, a FrameImageEffect, and
     * end_effect accepts 2 and 3. Start and end effects are attached to fdata so parseTextDouga
     * can place their key frames; other codes add nothing.
     */
    private void parseVideoEffect(FileVideoData fdata) {
        int effect = PropertyUtils.getIntValue(getProperty("effect"), 0);
        int start_effect = PropertyUtils.getIntValue(getProperty("start_effect"), 0);
        int end_effect = PropertyUtils.getIntValue(getProperty("end_effect"), 0);
        double effect_before = PropertyUtils.getDoubleValue(
                getProperty("effect_before"), 0.2);
        double effect_after = PropertyUtils.getDoubleValue(
                getProperty("effect_after"), 0.2);
        double effect_full = PropertyUtils.getDoubleValue(
                getProperty("effect_full"), 0.1);
        int color = PropertyUtils.getColorValue(
                getProperty("effect_color"), 0);
        // A missing or unreadable image only prints a trace and leaves image null, so code 3 then
        // adds no effect.
        File imageFile = PropertyUtils.getFileValue(getProperty("effect_image"),inputDir,null);
        BufferedImage image = null;
        if (imageFile != null) {
            try {
                image = ImageIO.read(imageFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (effect > 0) {
            VideoEffect videoEffect = null;
            switch (effect) {
            case 2:// fill color
                videoEffect = new FillColorEffect(color);
                break;
            case 3:// image file
                if (image != null) {
                    videoEffect = new FillImageEffect(image);
                }
                break;
            default:
                break;
            }
            if (videoEffect!=null) {
                videoEffect.setMode(-1);
                if (!(videoEffect instanceof FrameImageEffect)) {
                    videoEffect.setBeforeTime(effect_before);
                    videoEffect.setAfterTime(effect_after);
                    videoEffect.setFullEffectTime(effect_full);
                }
                effectList.add(videoEffect);
            }
        }
        // start,end effect
        if (start_effect > 0) {
            VideoEffect videoEffect = null;
            switch (start_effect) {
            case 1:
                videoEffect = new FrameImageEffect(false, effect_after);
                break;
            case 2:// fill color
                videoEffect = new FillColorEffect(color);
                break;
            case 3:// image file
                if (image != null) {
                    videoEffect = new FillImageEffect(image);
                }
                break;
            default:
                break;
            }
            if (videoEffect != null) {
                // Before, after and full times are set on every effect except FrameImageEffect,
                // which instead takes effect_after through its constructor.
                if (!(videoEffect instanceof FrameImageEffect)) {
                    videoEffect.setBeforeTime(effect_before);
                    videoEffect.setAfterTime(effect_after);
                    videoEffect.setFullEffectTime(effect_full);
                }
                fdata.setStartEffect(videoEffect);
                effectList.add(videoEffect);
            }

        }
        if (end_effect > 0) {
            VideoEffect videoEffect = null;
            switch (end_effect) {
            case 2:// fill color
                videoEffect = new FillColorEffect(color);
                break;
            case 3:// image file
                if (image != null) {
                    videoEffect = new FillImageEffect(image);
                }
                break;
            default:
                break;
            }

            if (videoEffect != null) {
                if (!(videoEffect instanceof FrameImageEffect)) {
                    videoEffect.setBeforeTime(effect_before);
                    videoEffect.setAfterTime(effect_after);
                    videoEffect.setFullEffectTime(effect_full);
                }
                fdata.setEndEffect(videoEffect);
                effectList.add(videoEffect);
            }
        }
    }

    /**
     * Lays out every image in the folder one after another, loop times over, each lasting the
     * duration (default 1 s) followed by a wait gap (default 0.1 s). Example: start 0 gives starts
     * 0, 1.1, 2.2 and so on. The timeline cursor is not advanced.
     */
    public void parserDirectoryFile(File dir) {
        int loop = currentProperties.getLoop();
        // A loop of zero or less is replaced by one pass over the folder.
        if (loop <= 0) {
            log.info("wrong loop:" + getProperty("loop"));
            loop = 1;
        }

        double start = currentProperties.parseStartTime(currentTime);
        double duration = currentProperties.parseDuration(1);
        double wait = PropertyUtils.getDoubleValue(getProperty("wait"), 0.1);
        ImageItem item;
        double fadein = currentProperties.parseFadeIn(0.2);
        double fadeout = currentProperties.parseFadeOut(0.2);
        double transparent = currentProperties.parseTransparent(this.default_other_transparent);

        // File.list returns null when the path is not a readable folder and gives names in no
        // guaranteed order, so the slide order follows whatever the platform returns.
        String[] list = dir.list();
        double time = start;

        int added = 0;
        if (list != null) {
            // Center alignment on both axes is the fallback for folder slides when the line sets
            // none.
            ItemLocationAndAlign ia = new ItemLocationAndAlign(0, 0, 0, 0, 0,
                    2, 2, true);
            ia.loadProperty();
            for (int i = 0; i < loop; i++) {
                for (int j = 0; j < list.length; j++) {
                    if (ParserUtils.getFileType(list[j]) == 5) {
                        item = createImageItem(new File(dir, list[j]), 1);
                        ia.setUpItem(item);
                        item.setStartTime(time);
                        item.setDuration(duration);
                        item.setTransparent((float) transparent);
                        item.setFadeInTime(fadein);
                        item.setFadeOutTime(fadeout);
                        item.setMoveX(currentProperties.getMove_x());
                        item.setMoveY(currentProperties.getMove_y());
                        item.setMoveWidth(currentProperties.getMove_width());
                        item.setMoveHeight(currentProperties.getMove_height());
                        itemList.add(item);
                        added++;
                        log.info("start=" + time + " duration=" + duration
                                + " img=" + item.getInputPath());
                        time += duration + wait;
                    }
                }
            }
        } else {
            log.warn("list null:" + dir);
        }
        log.info("add dir images " + added + " as item overray=" + transparent);
    }

    /**
     * Dispatches on the file type: 1 video, 3 folder, 2 audio, 5 image, 6 subtitle; other types
     * add nothing. The line's properties are consumed here so they apply to this file only.
     */
    public void parseFileLine(FileLine fileLine) throws IOException {
        int type = ParserUtils.getFileType(fileLine.getAbsolutePath());
        if (type == 1) {
            parseVideoFile(fileLine.getFile());
        } else if (type == 3) {
            parserDirectoryFile(fileLine.getFile());
        } else if (type == 2) {
            parseAudioFile(fileLine.getFile());
        } else if (type == 5) {
            parseImageFile(fileLine.getFile());
        } else if (type == 6) {
            parseSubtitleFile(fileLine.getFile());
        }
        consumeProperty();
    }

    /**
     * A .gif name, in any letter case, becomes a GifAnimeItem that uses loop; other images ignore
     * loop.
     */
    private ImageItem createImageItem(File imageFile,int loop) {
        if (imageFile.getName().toLowerCase().endsWith(".gif")) {
            GifAnimeItem item = new GifAnimeItem();
            item.setLoop(loop);
            item.setInputPath(imageFile.getAbsolutePath());
            return item;
        }
        ImageItem item = new ImageItem();
        item.setInputPath(imageFile.getAbsolutePath());
        return item;
    }

    /**
     * Reads the defaults, not the current line: line_duration wins when positive, otherwise
     * line_fps. Example: line_fps 1.0 and line_duration 0 give 1.0, while line_duration 2.5 gives
     * 2.5.
     */
    private double getDefaultDuration() {
        // if have line_duration property ,then return line_duration
        double default_d = this.defaultProperties.getLine_fps();
        if (this.defaultProperties.getLine_duration() > 0) {
            default_d = this.defaultProperties.getLine_duration();
        }
        return default_d;
    }
    /**
     * Adds one text item per SRT entry that has text, timed by the entry's times plus the start
     * offset; karaoke type makes KaraokeItems. Each item is compared with earlier text items that
     * overlap it in time and, unless overwrap_subtitle is true, may be moved by resetRect. The
     * timeline is not advanced, and a missing file logs an error and adds nothing.
     */
    private void parseSubtitleFile(File file) {
        double start_offset = this.currentProperties.parseStartTime(0);
        String type = currentProperties.getText_type();
        TextItem item;
        ItemLocationAndAlign ia = new ItemLocationAndAlign(0, 0, 0, 0, 0,
                2, 3, true);
        ia.loadProperty();
        double fadein = currentProperties.parseFadeIn(this.default_text_fadein);
        double fadeout = currentProperties.parseFadeOut(this.default_text_fadeout);
        float transparent = currentProperties.parseTransparent(this.default_other_transparent);

        SRTParser parser = new SRTParser();
        try {
            SRTList srtList = parser.parse(new FileReader(file));
            for (int i = 0; i < srtList.size(); i++) {
                SRTObject srt = srtList.getSRTObjectAt(i);
                if (type.equals("karaoke")) {
                    item = new KaraokeItem("");
                } else {
                    item = new TextItem("");
                }
                ia.setUpItem(item);
                item.setTransparent(transparent);
                if (srt.getText() != null) {
                    log.info("'" + srt.getText() + "'");
                    item.setText(srt.getText());
                    // SRT times are in milliseconds. Example: 00:00:01,500 is 1500 ms, giving 1.5
                    // s, plus an offset of 2 gives 3.5 s.
                    double stime = ((double) srt.getStartTime().getTime() / 1000)
                            + start_offset;
                    double etime = ((double) srt.getEndTime().getTime() / 1000)
                            + start_offset;
                    item.setStartTime(stime);
                    item.setDuration((etime - stime));

                    List<TextItem> beforeText = new ArrayList<TextItem>();
                    // Scans itemList backwards over all text items, including entries added
                    // earlier from this same file, since each entry is added before the next is
                    // read.
                    for (int j = itemList.size() - 1; j >= 0; j--) {
                        if (itemList.get(j) instanceof TextItem) {
                            TextItem tmp = (TextItem) itemList.get(j);
                            if (AbstractItem.isOverwrapTime(item, tmp)) {
                                beforeText.add(tmp);
                            }
                        }
                    }

                    item.setFadeInTime(fadein);
                    item.setFadeOutTime(fadeout);
                    item.setMoveX(currentProperties.getMove_x());
                    item.setMoveY(currentProperties.getMove_y());
                    item.setMoveWidth(currentProperties.getMove_width());
                    item.setMoveHeight(currentProperties.getMove_height());
                    setUpTextDecoration(item);

                    if (!currentProperties.isOverwrap_subtitle()) {
						resetRect(item, beforeText);
					}
                    itemList.add(item);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            DougaSystem.dougaLogger.error("srt:problem " + file.getAbsolutePath());
        }
    }

	/**
	 * Tries to move item so its draw rectangle lies inside the frame and clear of the others'
	 * rectangles, each grown by 6 px on every side. Moves are tried from the original position in
	 * table order, and the first fit wins. If the original spot already fits nothing changes; if
	 * the table runs out, the item keeps its place.
	 */
	private void resetRect(TextItem item, List<TextItem> textItems) {
		int expand = 6;
		int moved = 10;
		if (textItems.size() == 0) {
			return;
		}
		log.trace("same item:" + textItems.size());
        // The 1 by 1 image only supplies a Graphics2D to build and measure the text shapes.
        BufferedImage tmpImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = (Graphics2D) tmpImage.getGraphics();
		item.initializeShape(g2, dougaSystem.getVideoSystem()
				.getDougaPreference());
		Rectangle current = item.getDrawRect(dougaSystem.getVideoSystem()
				.getDougaPreference(), tmpImage);
		System.out.println("current:" + current);

		Rectangle[] otherRects = new Rectangle[textItems.size()];
		for (int i = 0; i < otherRects.length; i++) {
			TextItem text = textItems.get(i);
			text.initializeShape(g2, dougaSystem.getVideoSystem()
					.getDougaPreference());
			otherRects[i] = text.getDrawRect(dougaSystem.getVideoSystem()
					.getDougaPreference(), tmpImage);
			// Example: a rectangle at (100,400) sized 200 by 30 becomes (94,394) sized 212 by 42.
			otherRects[i].x -= expand;
			otherRects[i].y -= expand;
			otherRects[i].width += (expand * 2);
			otherRects[i].height += (expand * 2);
		}

		boolean faild = false;
		boolean changed = false;
		boolean avoided = false;

		int strategy = 0;
		Rectangle checkRect;
		checkRect = new Rectangle(current);
		while (true) {
			avoided = true; // default ok
			// check inside screen
			if (!inScreen(checkRect)) {
				avoided = false;
			}
			// check other rectangle
			if (avoided) {
				for (int i = 0; i < otherRects.length; i++) {
					if (checkRect.intersects(otherRects[i])) {
						avoided = false;
						break;
					}
				}
			}
			if (avoided) {
				break;
			}
			log.trace("strategy:" + avoidSubtitleStrategies[strategy]);
			// Each move starts again from the original rectangle rather than the last one tried.
			// Example: entry (0,0,2,0) tests the item 20 px lower.
			checkRect = new Rectangle(current);
			checkRect.x += (moved * avoidSubtitleStrategies[strategy].x);
			checkRect.x -= (moved * avoidSubtitleStrategies[strategy].y);
			checkRect.y += (moved * avoidSubtitleStrategies[strategy].width);
			checkRect.y -= (moved * avoidSubtitleStrategies[strategy].height);
			log.trace("new check:" + checkRect);
			changed = true;
			strategy++;
			if (strategy == avoidSubtitleStrategies.length) {
				log.warn("give uped avoid rect");
				faild = true;
				break;
			}
		}
		// On success the item drops its align and valign to 0 and takes the found x and y, the
		// found width plus 12 px, and the measured height.
		if (changed && !faild) {
			log.trace("moved:" + checkRect);
			item.setAlign(0);
			item.setValign(0);
			item.setX(checkRect.x);
			item.setY(checkRect.y);
			item.setWidth(checkRect.width + (expand * 2));
			item.setHeight(checkRect.height);
			item.clear();
		}
		tmpImage.getGraphics().dispose();
	}

	/**
	 * Example: in a 1280 by 720 frame, a rect at x 1200 with width 100 ends at 1300 and fails, and
	 * any negative x or y also fails.
	 */
	private boolean inScreen(Rectangle rect) {
		int w = dougaSystem.getVideoSystem()
		.getDougaPreference().getWidth();
		int h = dougaSystem.getVideoSystem()
		.getDougaPreference().getHeight();
		System.out.println(w + "x" + h);
		System.out.println((rect.x+rect.width) + "x" + (rect.y+rect.height));
		if (rect.x<0 || rect.y<0) return false;
		if (rect.x+rect.width>w || rect.y+rect.height>h) return false;
		return true;
	}

    /**
     * An image starts at currentTime unless a start is set, uses the image fade fallbacks and a
     * loop of at least 1, and defaults to align and valign 0, unlike text's 2 and 3.
     */
    private void parseImageFile(File file) {
        double start = currentProperties.parseStartTime(currentTime);
        double duration = currentProperties.parseDuration(getDefaultDuration());
        double fadein = currentProperties.parseFadeIn(this.default_image_fadein);
        double fadeout = currentProperties.parseFadeOut(this.default_image_fadeout);
        float transparent = currentProperties.parseTransparent(this.default_other_transparent);
        int loop = currentProperties.getLoop();
        if (loop<1) {
            loop = 1;
        }
        ImageItem item = createImageItem(file,loop);
        item.setStartTime(start);
        item.setMoveX(currentProperties.getMove_x());
        item.setMoveY(currentProperties.getMove_y());
        item.setMoveWidth(currentProperties.getMove_width());
        item.setMoveHeight(currentProperties.getMove_height());
        int defaultValign = 0;
        int defaultAlign = 0;
        ItemLocationAndAlign ia = new ItemLocationAndAlign(0, 0, 0, 0, 0,
                defaultAlign, defaultValign, true);
        ia.loadProperty();
        ia.setUpItem(item);
        item.setDuration(duration);
        item.setTransparent(transparent);
        item.setFadeInTime(fadein);
        item.setFadeOutTime(fadeout);
        itemList.add(item);
        processProgressTime();
    }

    /**
     * Makes a TextItem when text_type is normal, or a KaraokeItem with parsed timing when it is
     * karaoke; any other type adds nothing, but the timeline still advances. An explicit start of
     * 0 or more pins the item and suppresses progress. Only the normal branch applies shear and
     * rotation.
     */
    public void parseTextLine(TextLine textline) {
        float transparent = currentProperties
                .parseTransparent(this.default_other_transparent);
        double start = currentProperties.parseStartTime(-1);
        double duration = currentProperties.parseDuration(getDefaultDuration());
        double fadein = currentProperties.parseFadeIn(this.default_text_fadein);
        double fadeout = currentProperties.parseFadeOut(this.default_text_fadeout);
        boolean noprogress = currentProperties.isNoProgress();
        TextItem item;
        String type = this.currentProperties.getText_type();
        if (type.equals("normal")) {
            item = new TextItem(textline.getText());
            if (start >= 0) {
                log.info("text start>=0 && noprogress");
                item.setStartTime(start);
                noprogress = true;
            } else {
                item.setStartTime(currentTime);
            }
            item.setTransparent(transparent);
            item.setMoveX(currentProperties.getMove_x());
            item.setMoveY(currentProperties.getMove_y());
            item.setMoveWidth(currentProperties.getMove_width());
            item.setMoveHeight(currentProperties.getMove_height());

            item.setDuration(duration);
            item.setFadeInTime(fadein);
            item.setFadeOutTime(fadeout);
            item.setShearX(currentProperties.getShear_x());
            item.setShearY(currentProperties.getShear_y());
            item.setRotate(currentProperties.getRotate());
            item.setMoveRotate(currentProperties.getMove_rotate());
            // set align
            ItemLocationAndAlign ia = new ItemLocationAndAlign(0, 0, 0, 0, 0,
                    2, 3, true);
            ia.loadProperty();
            ia.setUpItem(item);
        setUpTextDecoration(item);

            itemList.add(item);
        } else if (type.equals("karaoke")) {
            log.trace("type:" + type);
            KaraokeItem item2 = new KaraokeItem(textline.getText());
            // The timing text from the current properties is parsed into an array, with null as
            // the fallback.
            double[] timing = PropertyUtils.getTimingValue(
                    this.currentProperties.getTiming(), null);
            item2.setTiming(timing);
            if (start >= 0) {
                item2.setStartTime(start);
                noprogress = true;
            } else {
                item2.setStartTime(currentTime);
            }
            item2.setTransparent(transparent);
            item2.setMoveX(currentProperties.getMove_x());
            item2.setMoveY(currentProperties.getMove_y());
            item2.setMoveWidth(currentProperties.getMove_width());
            item2.setMoveHeight(currentProperties.getMove_height());
            item2.setDuration(duration);
            item2.setFadeInTime(fadein);
            item2.setFadeOutTime(fadeout);
            // set align
            System.out.println(""+this.currentProperties.getAlign()+","+this.currentProperties.getValign());
            ItemLocationAndAlign ia = new ItemLocationAndAlign(0, 0, 0, 0, 0,
                    2, 3, true);
            ia.loadProperty();
            ia.setUpItem(item2);
        setUpTextDecoration(item2);

            itemList.add(item2);
        }
        if (!noprogress) {
            progressTime();
        }
    }

    /**
     * Font style bold, italic or bold_italic maps to the AWT flags, and anything else gives plain.
     * The border size is doubled, so 3 becomes 6. The fill, outline and shadow flags come from
     * text_draw_line, text_draw_border and text_draw_shadow, and shadow antialiasing follows text
     * antialiasing.
     */
    public void setUpTextDecoration(TextItem item) {
    	int fontStyle = 0;
        if (this.currentProperties.getFont_style().equals("bold")) {
            fontStyle = Font.BOLD;
        } else if (this.currentProperties.getFont_style().equals("italic")) {
            fontStyle = Font.ITALIC;
        } else if (this.currentProperties.getFont_style().equals("bold_italic")) {
			fontStyle = Font.BOLD | Font.ITALIC;
		}
		Font font = new Font(this.currentProperties.getFont_name(), fontStyle,
				this.currentProperties.getFont_size());
        item.setFont(font);
        DecoratedShapePainter decoration = item.getDecoratedShapePainter();
        decoration.setAntialiase(this.currentProperties.isText_antialiase());
        decoration.setAntialiaseShadow(this.currentProperties
                .isText_antialiase());
        decoration.setFillColor(this.currentProperties.getText_line_color());
        decoration.setLineColor(this.currentProperties.getText_border_color());
        decoration.setLineSize(this.currentProperties.getText_border_size() * 2);
        decoration.setShadowColor(this.currentProperties.getText_shadow_color());
        decoration.setShadowOffsetX(this.currentProperties.getText_shadow_x());
        decoration.setShadowOffsetY(this.currentProperties.getText_shadow_y());
        decoration
                .setSelectColor(this.currentProperties.getText_select_color());

        decoration.setFill(this.currentProperties.isText_draw_line());
        decoration.setLine(this.currentProperties.isText_draw_border());
        decoration.setShadow(this.currentProperties.isText_draw_shadow());
    }

    /**
     * Holds position, size, depth, alignment and keep-aspect for one item. The constructor's align
     * and valign serve as fallbacks for loadProperty, and its other values are replaced outright
     * by loadProperty. Call loadProperty, then setUpItem.
     */
    public class ItemLocationAndAlign {
        private int x;

        private int y;

        private int z;

        private int width;

        private int height;

        private int align;

        private int valign;
        private boolean keepAspect;

        public boolean isKeepAspect() {
            return keepAspect;
        }

        public void setKeepAspect(boolean keepAspect) {
            this.keepAspect = keepAspect;
        }

        public ItemLocationAndAlign(int x, int y, int z, int width, int height,
                int align, int valign, boolean keepAspect) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.width = width;
            this.height = height;
            this.align = align;
            this.valign = valign;
            this.keepAspect = keepAspect;
        }

        public void setUpItem(AbstractItem item) {
            item.setBounds(x, y, width, height);
            item.setZ(z);
            item.setKeepAspect(keepAspect);
            item.setAlign(align);
            item.setValign(valign);
        }

        /**
         * Reads the outer parser's currentProperties at call time, so it must run after the line's
         * values have been written there.
         */
        public void loadProperty() {
        	x = SimpleParser.this.currentProperties.getX();
        	y = SimpleParser.this.currentProperties.getY();
        	width = SimpleParser.this.currentProperties.getWidth();
        	height = SimpleParser.this.currentProperties.getHeight();
        	z = SimpleParser.this.currentProperties.getZ();
        	keepAspect = SimpleParser.this.currentProperties.isKeepAspect();
        	align = SimpleParser.this.currentProperties.parseAlign(align);
        	valign = SimpleParser.this.currentProperties.parseValign(valign);
        }

        public int getAlign() {
            return align;
        }

        public void setAlign(int align) {
            this.align = align;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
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

        public int getZ() {
            return z;
        }

        public void setZ(int z) {
            this.z = z;
        }
    }

    /**
     * Ends a property line's effect: getProperty returns null afterwards and currentProperties
     * goes back to the defaults. If cloning fails, the previous currentProperties stays in place.
     */
    public void consumeProperty() {
        propertyLine = null;
        try {
            this.currentProperties = (TextDougaProperties) defaultProperties
                    .clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw text for key from the pending property line, or null when no line is
     * pending; callers treat null as not set.
     */
    public String getProperty(String key) {
        if (propertyLine == null) {
            return null;
        }
        return propertyLine.getValue(key);
    }

    public boolean isCancelling() {
        return cancelling;
    }

    /**
     * Sets the flag that parseTextDouga's download passes poll and, if a download is running,
     * cancels it; an IOException from cancel is only printed.
     */
    public void setCancelling(boolean cancelling) {
        this.cancelling = cancelling;
        if (cancelling && downloader!=null) {
            try {
                downloader.cancel();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}

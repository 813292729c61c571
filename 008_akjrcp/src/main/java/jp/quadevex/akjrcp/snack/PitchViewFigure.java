/*
 * Draws pitch analysis results as small squares along a time axis, and provides a nested figure
 * that paints a vertical frequency scale through a SimpleGraphMemoryPainterDraw2D with a two-digit
 * label provider. The outer figure holds an ESPS array together with a start time and a per-entry
 * time step, all set from outside. paintFigure walks the array in order and advances the time by
 * the step for every entry. It maps each in-range pitch to x through the inherited
 * calculateTimeToX and to y through calculatePitchToY. Nothing is drawn until setEspses supplies a
 * non-null array.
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

/**
 * ピッチの表示
 * 
 */
public class PitchViewFigure extends TimeBasedFigure {
    public static Log log = LogFactory.getLog(PitchViewFigure.class);
    /**
     * ピッチの表示サイズ
     */
    private int dotSize = 4;
    /**
     * 局を表示する場合、その場所の Ｙの オフセット
     */
    private int offsetY = 0;
    /**
     * 局を表示する場合、その場所の Ｘの オフセット
     */
    private int offsetX = -dotSize;

    /**
     * Kept as an RGB; the SWT Color is built from it at paint time.
     */
    private RGB lineColor = ColorConstants.cyan.getRGB();
    /**
     * ESPS Analize結果 がはいる。
     */
    private ESPS[] espses;

    /**
     * Its maxPitch and minPitch are separate from the outer figure's fields, so setMaxPitch on one
     * does not change the other's scale.
     */
    public static class PitchMemoryFigure extends Figure {
        private int graphGrid = 100;
        private int maxPitch = 2400;
        private int minPitch = 0;
        private SimpleGraphMemoryPainterDraw2D painter = new SimpleGraphMemoryPainterDraw2D();

        public PitchMemoryFigure() {
            painter.setVerticalGraph(true);
            painter.setGraphPlus(false);
            painter.setGridPlus(true);
            painter.setLabelProvider(new LabelProvider());
            painter.setLineColor(ColorConstants.gray);
        }

        @Override
        public void paintFigure(Graphics g) {
            // The clip rectangle starts at y = 40, so nothing above that line is painted.
            g.clipRect(new Rectangle(0, 40, getClientArea().width, getClientArea().height));

            int dh = 512;
            // With the defaults, step is (2400 - 0) / 100 = 24 and perMain becomes 512 / 24 ≈
            // 21.33; the integer division drops any remainder.
            int step = ((maxPitch - minPitch) / graphGrid);
            painter.setPerMain(dh / (double) step);
            // The graph is anchored at the bottom edge of the client area and given the same fixed
            // 512-pixel height as dh.
            painter.draw(g, getClientArea().x, getClientArea().y + getClientArea().height, dh);
        }

        public SimpleGraphMemoryPainterDraw2D getPainter() {
            return painter;
        }

        public void setPainter(SimpleGraphMemoryPainterDraw2D painter) {
            this.painter = painter;
        }

        public int getMaxPitch() {
            return maxPitch;
        }

        public void setMaxPitch(int maxPitch) {
            this.maxPitch = maxPitch;
        }

    }

    public static class LabelProvider implements GraphLabelProvider {
        /**
         * Pads the index to two digits and appends " khz" only for 01, 10 and 20; for example 5
         * gives "05", 10 gives "10 khz" and 15 gives "15".
         */
        public String getLabel(SimpleGraphMemoryPainterDraw2D painter, int index) {
            String v = index + "";
            if (v.length() < 2)
                v = "0" + v;
            if (v.equals("01")||v.equals("10")||v.equals("20"))
                v+=" khz";
            return v;
        }
    }

    public ESPS[] getEspses() {
        return espses;
    }

    public void setEspses(ESPS[] espses) {
        this.espses = espses;
    }

    private int maxPitch = 2400;
    private int minPitch = 0;
    /**
     * キャンバスの高さ。グラフの縦方向の大きさ
     */
    private int canvasHeight = 512;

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

    private double espsStarted = PitchExecuter.SKIPPED_TIME;
    private double espsTime;

    public PitchViewFigure(int width, int height, double splitFrame) {
        super(width, height, splitFrame);
        // StackLayout gives every child figure the full client area, so a child such as
        // PitchMemoryFigure paints in the same space as the dots.
        setLayoutManager(new StackLayout());
    }

    @Override
    public void updateScale() {

    }

    /**
     * PITCHの最大値と指定したピッチ値から、 Ｙの位置を計算します。
     * <p>
     * 最小値を使う普段はないので、最小値は計算方法から常にゼロとしている。　
     * 
     * @param pitch
     * @return
     */
    public int calculatePitchToY(double pitch) {
        // 最小値を使う普段はないので、常にゼロとしている。
        double per = canvasHeight / (double) (this.maxPitch);
        // The scale uses canvasHeight rather than the client height: with the defaults per = 512 /
        // 2400, so pitch 1200 lands 256 pixels above the bottom margin, which is y = 344 on a
        // 600-pixel client area. minPitch is subtracted but does not enter per.
        return getClientArea().height - marginBottom - (int) (per * (pitch - minPitch));

    }

    @Override
    public void paintFigure(Graphics g) {
        if (espses == null) {
            return;
        }

        // The time advances by espsTime for every entry, including the skipped ones, so each entry
        // keeps its own slot on the time axis.
        double time = espsStarted;

        // A new SWT Color is made on every paint and disposed once the dots are drawn.
        Color color = new Color(null, this.lineColor);
        // The previous foreground is restored after drawing, so painting that follows is
        // unaffected.
        Color oldColor = g.getForegroundColor();
        g.setForegroundColor(color);
        // The parent's x position is added to every dot's x.
        int scrolled = getParent().getBounds().x;
        for (int i = 0; i < espses.length; i++) {
            ESPS esps = espses[i];
            // The bounds are exclusive: a pitch of 0 or of exactly maxPitch is not drawn.
            if (esps.getPitch() > this.minPitch && esps.getPitch() < this.maxPitch) {
                int dx = calculateTimeToX(time);
                int dy = calculatePitchToY(esps.getPitch());
                // Each dot is a square outline of dotSize centred on the point; with dotSize 4 it
                // starts 2 pixels left of and above the point.
                g.drawRectangle(scrolled + dx - dotSize / 2, dy - dotSize / 2, dotSize, dotSize);
            }
            time += espsTime;
        }
        g.setForegroundColor(oldColor);
        color.dispose();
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

    public int getMaxPitch() {
        return maxPitch;
    }

    /**
     * 最大ピッチの設定 表示したい最大ピッチの周波数のＨｚを設定する。
     * 
     * @param maxPitch
     */
    public void setMaxPitch(int maxPitch) {
        this.maxPitch = maxPitch;
    }

    private int marginBottom = 0;
    private int marginTop = 128;

}
